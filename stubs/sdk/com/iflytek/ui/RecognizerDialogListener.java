// Stand-in for com.iflytek.ui.RecognizerDialogListener of the iFlytek cloud speech SDK (no registry serves it).
// Plain stand-in: only the members the app calls.
package com.iflytek.ui;

import java.util.ArrayList;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

public interface RecognizerDialogListener {
	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	void onEnd(SpeechError error);
}
