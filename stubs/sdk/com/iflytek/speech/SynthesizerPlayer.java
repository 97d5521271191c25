// Stand-in for the iFlytek speech SDK's SynthesizerPlayer (cloud text-to-speech service, not
// served by any registry). No speech is synthesized: playText reports begin, buffer and play
// progress and end to its listener on the main thread, as the service's player does; cancel stops
// the report. Called members only.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SynthesizerPlayer {
	private static final int STEPS = 4;
	private static final long STEP_DELAY_MS = 250L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String voiceName;
	private int volume = 50;
	private int session;

	private SynthesizerPlayer() {
	}

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	public void setVoiceName(String name) {
		voiceName = name;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void playText(final String text, String params, final SynthesizerPlayerListener listener) {
		final int current;
		synchronized (this) {
			current = ++session;
		}
		final int length = text == null ? 0 : text.length();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isCurrent(current) && listener != null) {
					listener.onBufferPercent(100, 0, length);
					listener.onPlayBegin();
				}
			}
		});
		for (int i = 1; i <= STEPS; i++) {
			final int percent = i * 100 / STEPS;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isCurrent(current) || listener == null) {
						return;
					}
					listener.onPlayPercent(percent, 0, length * percent / 100);
					if (percent == 100) {
						synchronized (SynthesizerPlayer.this) {
							session++;
						}
						listener.onEnd(null);
					}
				}
			}, i * STEP_DELAY_MS);
		}
	}

	public void cancel() {
		synchronized (this) {
			session++;
		}
	}

	private synchronized boolean isCurrent(int id) {
		return session == id;
	}
}
