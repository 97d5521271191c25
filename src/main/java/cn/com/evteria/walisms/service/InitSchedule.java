/*
 * Service that replays every pending schedule row onto its own handler thread. Each onStart
 * queries rows with status 0 in ascending date order. It posts one message per row carrying "id"
 * and "date", with what 0 for rows due within ten seconds and what 1 for later ones, and then
 * posts what 2. A single looper handles messages in posting order, so ScheduleMessageCallback sees
 * every row message before the closing 2. onDestroy quits that looper.
 */
package cn.com.evteria.walisms.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import cn.com.evteria.walisms.provider.ProviderContracts;

public class InitSchedule extends Service {

    /**
     * Column order matters: onStart reads index 0 as the row ID and index 1 as the due time.
     */
    private final String[] projection = new String[] { "_id", "date", };

    private HandlerThread handlerThread;
    private Handler handler;
    private Handler.Callback callback = new ScheduleMessageCallback(this);
    /**
     * Most recent start ID, overwritten on every onStart.
     */
    int startId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("cn.com.evteria.walisms.service.InitSchedule");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), callback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handlerThread.quit();
        handlerThread = null;
        callback = null;
        handler = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.startId = startId;
        long now = System.currentTimeMillis();
        // Example: at now = 1,000,000 ms the threshold is 1,010,000, so a row dated 1,010,000 gets
        // message 0 and one dated 1,010,001 gets message 1.
        long tenSecondFromNow = now + 10 * 1000;
        Cursor cr = null;
        // A failed query is swallowed, and message 2 is posted after the finally block either way,
        // so the callback receives it even when no rows were queued.
        try {
            cr = getContentResolver().query(ProviderContracts.ScheduleColumns.CONTENT_URI, projection,
                    "status=0", null, "date asc");
            if (cr != null) {
                while (cr.moveToNext()) {
                    long _id = cr.getLong(0);
                    long date = cr.getLong(1);
                    Message msg;
                    if (date <= tenSecondFromNow) {
                        // 0: due now or within the next ten seconds
                        msg = handler.obtainMessage(0);
                    } else {
                        // 1: due later
                        msg = handler.obtainMessage(1);
                    }
                    msg.getData().putLong("id", _id);
                    msg.getData().putLong("date", date);
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        // 2: all pending schedules have been queued
        handler.sendEmptyMessage(2);
    }
}
