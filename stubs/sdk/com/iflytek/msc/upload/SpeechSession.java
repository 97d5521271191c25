// Stand-in for com.iflytek.msc.upload.SpeechSession of the iFlytek cloud speech (MSC) SDK (no registry serves it).
// Plain stand-in: only the members the app calls; no cloud service is reached.
package com.iflytek.msc.upload;

import android.content.Context;

import com.iflytek.speech.SdkInfo;

/**
 * A synthesis session: the text is written, the audio read back in chunks. With no cloud service,
 * a session accepts the text and finishes with no audio.
 */
public class SpeechSession {
	private int upFlow;
	private boolean finished;

	public static void init(Context context, SdkInfo info) {
	}

	public boolean open(Context context, String params, String charset) {
		finished = false;
		return true;
	}

	public void write(byte[] data) {
		upFlow += data.length;
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	/** The next audio chunk, null when none is ready. */
	public byte[] readChunk() {
		return null;
	}

	/** Bytes of audio received so far. */
	public int length() {
		return 0;
	}

	/** "upflow" or "downflow" (NUL-terminated): bytes sent or received. */
	public int getFlow(String name) {
		return name.startsWith("upflow") ? upFlow : 0;
	}

	public void abort(String reason) {
		finished = true;
	}
}
