// Stand-in for the iFlytek speech SDK's SynthesizerPlayerListener (cloud text-to-speech service,
// not served by any registry): the callbacks the app implements, called members only.
package com.iflytek.speech;

public interface SynthesizerPlayerListener {
	void onBufferPercent(int percent, int beginPos, int endPos);

	void onEnd(SpeechError error);

	void onPlayBegin();

	void onPlayPaused();

	void onPlayPercent(int percent, int beginPos, int endPos);

	void onPlayResumed();
}
