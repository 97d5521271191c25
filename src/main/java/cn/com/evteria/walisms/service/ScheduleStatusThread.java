package cn.com.evteria.walisms.service;

import android.content.ContentValues;
import android.content.Intent;

import cn.com.evteria.walisms.provider.ProviderContracts;

/**
 * Marks a schedule row as handed to sending (status 1, so it is not sent again) and tells the
 * schedule list.
 */
class ScheduleStatusThread extends Thread {
    final ScheduleSmsService service;
    final long id;

    ScheduleStatusThread(ScheduleSmsService service, long id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            ContentValues values = new ContentValues(1);
            values.put("status", 1);
            service.getContentResolver().update(ProviderContracts.ScheduleColumns.CONTENT_URI, values,
                    "_id=? AND status=0", new String[] {Long.toString(id)});
            service.sendBroadcast(new Intent("cn.com.evteria.walisms.schedule.sms.status"));
        } catch (Exception e) {
        }
    }
}
