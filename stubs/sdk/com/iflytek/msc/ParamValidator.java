// Stand-in for com.iflytek.msc.ParamValidator of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc;

public class ParamValidator {
	/** Whether the session parameters already name the application ("appid=..."). */
	public static boolean isValid(String params) {
		return params != null && params.contains("appid=");
	}
}
