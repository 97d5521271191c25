package com.drarivik.kinghelper.firewall.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Entry of the firewall core for an SMS_RECEIVED broadcast: builds the SmsEvent from the intent
 * and runs it through SmsInterceptor.blockSms.
 */
public class a {

    /**
     * Returns the spam-log row id of the blocked message, or -1 when it is let through (also when
     * the intent holds no message, or the receiver already aborted the broadcast).
     */
    public long a(Context context, Intent intent, BroadcastReceiver receiver) {
        SmsMessage[] msgs;
        try {
            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception e) {
            return -1;
        }
        if (msgs == null || msgs.length == 0 || msgs[0] == null) {
            return -1;
        }
        SmsMessage sms = msgs[0];
        String body;
        if (msgs.length == 1 || sms.isReplace()) {
            body = sms.getDisplayMessageBody();
        } else {
            StringBuilder bodyText = new StringBuilder();
            for (SmsMessage part : msgs) {
                bodyText.append(part.getMessageBody());
            }
            body = bodyText.toString();
        }
        SmsEvents.SmsEvent event = new SmsEvents.SmsEvent(context,
                sms.getDisplayOriginatingAddress(), body, System.currentTimeMillis());
        event.handled = receiver != null && receiver.getAbortBroadcast();
        return new SmsInterceptor().blockSms(event);
    }
}
