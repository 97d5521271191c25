package cn.com.evteria.walisms.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Handler messages of InitSchedule: 0 sends a schedule now, 1 sets its alarm for later (the alarm
 * broadcast reaches ScheduleSmsReceiver), 2 stops the service once all are queued.
 */
class ScheduleMessageCallback implements Handler.Callback {
    final InitSchedule service;

    ScheduleMessageCallback(InitSchedule service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message msg) {
        long id = msg.getData().getLong("id");
        long date = msg.getData().getLong("date");
        switch (msg.what) {
            case 0: {
                Intent intent = new Intent(service, ScheduleSmsService.class);
                intent.putExtra("cn.com.evteria.walisms.schedule_id", id);
                service.startService(intent);
                break;
            }
            case 1: {
                AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("cn.com.evteria.walis.action.schedule_sms");
                intent.putExtra("cn.com.evteria.walisms.schedule_id", id);
                intent.putExtra("cn.com.evteria.walisms.schedule_time", date);
                PendingIntent operation = PendingIntent.getBroadcast(service, (int) id, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                am.set(AlarmManager.RTC_WAKEUP, date, operation);
                break;
            }
            case 2:
                service.stopSelf(service.startId);
                break;
            default:
                return false;
        }
        return true;
    }
}
