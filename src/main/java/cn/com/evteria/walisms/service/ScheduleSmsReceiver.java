/*
 * Receiver that forwards schedule alarms to ScheduleSmsService. It matches the action
 * case-insensitively and passes on only schedule IDs greater than zero.
 */
package cn.com.evteria.walisms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * a receiver schedule sms intent, and delegate to service
 */
public class ScheduleSmsReceiver extends BroadcastReceiver {

    private static final Object lock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cn.com.evteria.walis.action.schedule_sms".equalsIgnoreCase(intent.getAction())) {
            long id = intent.getLongExtra("cn.com.evteria.walisms.schedule_id", 0L);
            // A missing extra reads as 0 and is ignored, as is any negative ID.
            if (id > 0L) {
                Intent i = new Intent(context, ScheduleSmsService.class);
                i.putExtra("cn.com.evteria.walisms.schedule_id", id);
                context.startService(i);
            }
        }
    }
}
