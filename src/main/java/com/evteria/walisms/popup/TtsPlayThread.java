/*
 * Reads the current popup message aloud on a worker thread. It posts the speaking-started code,
 * then stops with the no-network and speaking-stopped codes when the network state is -1. On first
 * use it creates and configures the shared synthesizer. It then speaks the sender, the body or
 * both, depending on the two reading flags, with the activity passed as the callback.
 */
package com.evteria.walisms.popup;

import android.content.res.Resources;

import com.iflytek.speech.SynthesizerPlayer;

import unnamed.MessageInfo;
import unnamed.NetworkStatus;

class TtsPlayThread extends Thread {
    final IncommingMessageActivity activity;
    TtsPlayThread(IncommingMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.handler != null)
            activity.handler.sendEmptyMessage(16); // speaking started
        
        int state = NetworkStatus.getInstance(activity.context).getNetworkState();
        if (state == -1) {
            // No network available
            if (activity.handler != null) {
                activity.handler.sendEmptyMessage(48);
                activity.handler.sendEmptyMessage(32);
            }
            return;
        }
        
        MessageInfo message = activity.popupFlipper.indexOfCurrent();
        String content = message.getBody();
        // Create synthesizer instance
        if (activity.synthesizer == null) {
            // The synthesizer is kept on the activity, so voice and volume are read from settings
            // only when it is first created. Later changes to those settings reach only a new
            // instance.
            activity.synthesizer = SynthesizerPlayer.createSynthesizerPlayer(activity.context, "appid=YOUR_APP_ID");
            // Setup voice name
            int gender = activity.settings.getInt("tts_tone", 0);
            if (gender == 0)
                activity.synthesizer.setVoiceName("xiaoyan");
            else
                activity.synthesizer.setVoiceName("xiaoyu");
            int volume = activity.settings.getInt("tts_volume", 50);
            activity.synthesizer.setVolume(volume);
        }

        String nameOrAddr = message.getContactName();
        // A blank or missing contact name falls back to the phone number.
        if (nameOrAddr == null || nameOrAddr.trim().length() <= 0)
            nameOrAddr = message.getPhoneNumber();
        
        Resources resources = activity.context.getResources();
        // With both reading flags off, nothing is played.
        if (activity.ttsReadContact && activity.ttsReadContent)
            activity.synthesizer.playText(resources.getString(2131362249, nameOrAddr, content), null, activity);
        else if (activity.ttsReadContact)
            activity.synthesizer.playText(resources.getString(2131362250, nameOrAddr), null, activity);
        else if (activity.ttsReadContent)
            activity.synthesizer.playText(content, null, activity);
    }
}
