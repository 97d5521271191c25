// Stand-in for com.iflytek.ui.RecognizerDialog of the iFlytek cloud speech SDK (no registry serves it).
// Plain stand-in: only the members the app calls. The real dialog records the microphone and asks
// the iFlytek cloud service for the text; this stand-in has no service to ask, so showing it ends the
// session at once with a "no service" error to the listener.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;

import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

public class RecognizerDialog extends Dialog {
	private final String params;
	private RecognizerDialogListener listener;
	private String engine;
	private String engineParams;
	private String grammar;
	private SpeechConfig.RATE sampleRate = SpeechConfig.RATE.rate16k;

	public RecognizerDialog(Context context, String params) {
		super(context);
		this.params = params;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
		this.engine = engine;
		this.engineParams = params;
		this.grammar = grammar;
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
		this.sampleRate = rate;
	}

	@Override
	public void show() {
		if (listener != null) {
			listener.onEnd(new SpeechError(20001, 0));
		}
	}
}
