// Stand-in for com.iflytek.speech.SpeechListener of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.speech;

import java.util.ArrayList;

public interface SpeechListener {
	void onProgress(ArrayList<byte[]> chunks, int percent, int beginIndex, int endIndex);

	void onEnd(SpeechError error);
}
