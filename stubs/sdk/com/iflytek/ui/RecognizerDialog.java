// Stand-in for com.iflytek.ui.RecognizerDialog of the iFlytek cloud speech SDK (no registry serves it).
// Plain stand-in: only the members the app calls. The real dialog records the microphone and asks
// the iFlytek cloud service for the text; here the host says what was spoken (spoken, as the mic feed
// stands for a voice): showing the dialog hands that text to the listener as the session's result and
// ends it, and with nothing spoken it ends the session at once with a "no service" error.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;

import com.iflytek.speech.RecognizerResult;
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

	/** What the host says is spoken into the microphone in the next session; null for silence. */
	public static String spoken;

	@Override
	public void show() {
		String text = spoken;
		spoken = null;
		if (listener == null) {
			return;
		}
		if (text == null) {
			listener.onEnd(new SpeechError(20001, 0));
			return;
		}
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		results.add(new RecognizerResult(text, 100));
		listener.onResults(results, true);
		listener.onEnd(null);
	}
}
