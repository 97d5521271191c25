/*
 * Cancels its recorder on any broadcast it receives, so a phone call during recording ends it with
 * onCancelled.
 */
package cn.com.evteria.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RecorderCallReceiver extends BroadcastReceiver {
	private final AudioRecorder recorder;

	RecorderCallReceiver(AudioRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		recorder.cancel();
	}
	
}
