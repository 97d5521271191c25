// Stand-in for com.iflytek.msc.util.MscLog of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.util;

public class MscLog {
	public static void log(String message) {
		android.util.Log.d("MSC", message);
	}
}
