// Stand-in for com.iflytek.msc.net.MscCleanup of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.net;

public class MscCleanup {
	/** Releases what the SDK holds; the stand-in holds nothing. */
	public static void cleanup() {
	}
}
