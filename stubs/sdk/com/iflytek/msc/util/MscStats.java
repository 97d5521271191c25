// Stand-in for com.iflytek.msc.util.MscStats of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.util;

public class MscStats {
	private static int count;

	/** Counts one received result chunk. */
	public static synchronized void count() {
		count++;
	}

	public static synchronized int getCount() {
		return count;
	}
}
