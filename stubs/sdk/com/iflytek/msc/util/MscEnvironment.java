// Stand-in for com.iflytek.msc.util.MscEnvironment of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.util;

import android.content.Context;

public class MscEnvironment {
	private static Context appContext;

	/** Remembers the application the SDK works for. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return appContext;
	}
}
