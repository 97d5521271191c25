package com.drarivik.kinghelper.firewall.core;

import android.content.Context;

/**
 * Events handed to the firewall core.
 */
public class SmsEvents {

    /**
     * One received SMS as SmsInterceptor.blockSms reads it. handled is set when the message was
     * already taken care of, so no rule is applied.
     */
    public static class SmsEvent {
        public Context context;
        public String address;
        public String body;
        public boolean handled;
        public long time;

        public SmsEvent(Context context, String address, String body, long time) {
            this.context = context;
            this.address = address;
            this.body = body;
            this.time = time;
        }
    }
}
