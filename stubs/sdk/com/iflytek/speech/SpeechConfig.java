// Stand-in for com.iflytek.speech.SpeechConfig of the iFlytek cloud speech SDK (no registry serves it).
// Plain stand-in: only the members the app calls.
package com.iflytek.speech;

public class SpeechConfig {
	/** Audio sample rates the recognizer accepts. */
	public enum RATE {
		rate8k(8000), rate11k(11025), rate16k(16000), rate22k(22050);

		public final int value;

		RATE(int value) {
			this.value = value;
		}
	}
}
