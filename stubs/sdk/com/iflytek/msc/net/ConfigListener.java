// Stand-in for com.iflytek.msc.net.ConfigListener of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.net;

import com.iflytek.speech.SpeechError;

public interface ConfigListener {
	void onError(SpeechError error);

	void onResult(byte[] result);
}
