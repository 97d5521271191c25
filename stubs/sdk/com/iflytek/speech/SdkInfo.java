// Stand-in for com.iflytek.speech.SdkInfo of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.speech;

public class SdkInfo {
	private static final SdkInfo INSTANCE = new SdkInfo();

	public final String version = "1.0";

	public static SdkInfo get() {
		return INSTANCE;
	}
}
