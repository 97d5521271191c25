// Stand-in for com.iflytek.msc.net.MscRequester of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.net;

import android.content.Context;

import com.iflytek.speech.SpeechError;

public class MscRequester {
	/** Error code reported for every request: the cloud service is not available here. */
	public static final int ERROR_NO_SERVICE = 20001;

	private final String appId;

	private MscRequester(String appId) {
		this.appId = appId;
	}

	public static MscRequester create(Context context, String server, String proxy, String appId) {
		return new MscRequester(appId);
	}

	/** Answers the listener at once with the no-service error. */
	public void request(ConfigListener listener, String params) {
		if (listener != null) {
			listener.onError(new SpeechError(ERROR_NO_SERVICE, 0));
		}
	}
}
