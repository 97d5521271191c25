package cn.com.evteria.walisms.service;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.util.Log;

/**
 * Watches the MMS provider for WaliSmsService. Every sent MMS dated after the last one recorded
 * (lastSeenTime, seconds) is posted as message 8208 with message_id, thread_id and date, which
 * records it in the statistics table.
 */
class LatestSmsObserver extends ContentObserver {
    private static final String[] PROJECTION = { "_id", "thread_id", "date" };

    final WaliSmsService service;
    final Handler handler;

    LatestSmsObserver(WaliSmsService service, Handler handler) {
        super(handler);
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            cursor = service.getContentResolver().query(Telephony.Mms.Sent.CONTENT_URI, PROJECTION,
                    "date > ?", new String[] { Long.toString(service.lastSeenTime) }, "date ASC");
            while (cursor != null && cursor.moveToNext()) {
                Message msg = handler.obtainMessage(8208);
                Bundle data = msg.getData();
                data.putLong("message_id", cursor.getLong(0));
                data.putLong("thread_id", cursor.getLong(1));
                data.putLong("date", cursor.getLong(2));
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            Log.w("LatestSmsObserver", "Failed to read sent MMS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
