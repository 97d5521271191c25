package cn.com.evteria.walisms.service;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;

import cn.com.evteria.walisms.provider.ServiceNumberHelper;

/**
 * Watches the SMS provider for WaliSmsService. Each message that reaches the sent box after the
 * observer started, except those to service numbers, is posted as message 8207 with message_id,
 * thread_id, date, address and body, which records it in the statistics table.
 */
class SmsChangeObserver extends ContentObserver {
    private static final String[] PROJECTION = { "_id", "thread_id", "date", "address", "body" };

    final WaliSmsService service;
    final Handler handler;
    private long lastId;

    SmsChangeObserver(WaliSmsService service, Handler handler) {
        super(handler);
        this.service = service;
        this.handler = handler;
        // messages stored before now were counted by the statistics seed
        this.lastId = queryLastId();
    }

    private long queryLastId() {
        Cursor cursor = null;
        try {
            cursor = service.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[] { "max(_id)" }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    public void onChange(boolean selfChange) {
        Cursor cursor = null;
        try {
            cursor = service.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, PROJECTION,
                    "_id > ?", new String[] { Long.toString(lastId) }, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (id > lastId) {
                    lastId = id;
                }
                String address = cursor.getString(3);
                if (address == null) {
                    continue;
                }
                service.statsHelper.setNumber(address);
                String number = service.statsHelper.getNumber();
                if (number == null || ServiceNumberHelper.isServiceNumber(number)) {
                    continue;
                }
                Message msg = handler.obtainMessage(8207);
                Bundle data = msg.getData();
                data.putLong("message_id", id);
                data.putLong("thread_id", cursor.getLong(1));
                data.putLong("date", cursor.getLong(2));
                data.putString("address", address);
                data.putString("body", cursor.getString(4));
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
