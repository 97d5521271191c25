/*
 * Listens for the speech on/off broadcast. Only when the reported state differs from the
 * activity's does it update the activity's flag and post the state-changed code, so the handler
 * stops speech and refreshes the toggle.
 */
package com.evteria.walisms.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TtsStatusReceiver extends BroadcastReceiver {
    final IncommingMessageActivity activity;
    TtsStatusReceiver(IncommingMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase("cn.com.evteria.walisms.appwidget.TTS_STATUS_CHANGE")) {
            // A missing extra defaults to the current state, so no change is posted.
            boolean ttsEnabled = intent.getBooleanExtra("cn.com.evteria.walisms.appwidget.tts_state",
                activity.ttsEnabled);
            if (ttsEnabled != activity.ttsEnabled) {
                activity.ttsEnabled = ttsEnabled;
                if (activity.handler != null)
                    activity.handler.sendEmptyMessage(65); // TTS state changed
            }
        }
    }
}
