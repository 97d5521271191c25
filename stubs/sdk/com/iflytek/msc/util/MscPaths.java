// Stand-in for com.iflytek.msc.util.MscPaths of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.util;

import android.content.Context;

import java.io.File;

public class MscPaths {
	/** The SDK's working folder, files/msc/, with a trailing separator. */
	public static String getDir(Context context) {
		File dir = new File(context.getFilesDir(), "msc");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
