// Stand-in for com.iflytek.speech.SpeechError of the iFlytek cloud speech SDK (no registry serves it).
// Plain stand-in: only the members the app calls.
package com.iflytek.speech;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final int errorDesc;

	public SpeechError(int errorCode, int errorDesc) {
		super("SpeechError " + errorCode + "," + errorDesc);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
	}

	public SpeechError(Exception cause) {
		super(cause);
		this.errorCode = cause instanceof SpeechError ? ((SpeechError) cause).errorCode : 0;
		this.errorDesc = cause instanceof SpeechError ? ((SpeechError) cause).errorDesc : 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getErrorDesc() {
		return errorDesc;
	}
}
