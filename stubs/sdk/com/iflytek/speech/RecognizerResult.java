// Stand-in for com.iflytek.speech.RecognizerResult of the iFlytek cloud speech SDK (no registry serves it).
// Plain stand-in: only the members the app calls.
package com.iflytek.speech;

public class RecognizerResult {
	/** Recognised text of this partial result. */
	public String text;
	public int confidence;

	public RecognizerResult(String text, int confidence) {
		this.text = text;
		this.confidence = confidence;
	}
}
