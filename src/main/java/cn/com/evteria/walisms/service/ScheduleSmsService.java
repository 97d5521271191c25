/*
 * Service that sends a scheduled SMS given its schedule row ID. onStart posts each start intent as
 * message 0 onto a background-priority handler thread. There processScheduled loads the row, does
 * nothing unless its status is 0, and then starts ScheduleSendThread and ScheduleStatusThread for
 * that ID. Requests are handled one at a time in arrival order, and each is followed by stopSelf
 * with its own start ID. sendSms is the package-visible step that hands recipients and text to
 * SmsSender.
 */
package cn.com.evteria.walisms.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import cn.com.evteria.walisms.provider.ProviderContracts;

import unnamed.AppUtils;
import unnamed.SmsSender;
import unnamed.UnreadMessages;

public class ScheduleSmsService extends Service {

    /**
     * Index order is relied on: 0 address, 1 task, 2 status, 3 attachment.
     */
    private static final String[] smsColumns = { "address", "task", "status", "attachment" };

    private Looper looper;
    private ScheduleHandler handler;

    private final class ScheduleHandler extends Handler {

        public ScheduleHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;
            switch (msgId) {
                // sms send
                case 0:
                    processScheduled((Intent) msg.obj);
                    break;
                default:
                    break;
            }
            // The service stops once no newer start request is waiting.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Runs ScheduleStatusThread for the schedule ID on its own thread, so the handler does not
     * wait for it.
     */
    private void startSendTask(long id) {
        Thread thread = new ScheduleStatusThread(this, id);
        thread.start();
    }

    /**
     * 处理已经准备播发的消息
     */
    private void processScheduled(Intent intent) {
        // IDs of 0 or less, including a missing extra, are ignored.
        long id = intent.getLongExtra("cn.com.evteria.walisms.schedule_id", 0L);
        if (id > 0L) {
            Cursor cr = null;
            try {
                cr = getContentResolver().query(ProviderContracts.ScheduleColumns.CONTENT_URI, smsColumns,
                        "_id=" + id, null, null);
                if (cr != null && cr.moveToFirst()) {
                    int status = cr.getInt(2);
                    // only schedules still waiting (status 0) are sent
                    if (status != 0) {
                        // Closing and nulling here keeps the finally block from closing the cursor
                        // twice.
                        cr.close();
                        cr = null;
                    } else {
                        String content = cr.getString(1);
                        // The attachment column is read only when extractVmUrl returns a value for
                        // the text; otherwise ext stays null.
                        String title = AppUtils.extractVmUrl(content);
                        String ext = null;
                        if (title != null) {
                            ext = cr.getString(3);
                        }
                        String addrCol = cr.getString(0);
                        // Recipients are separated by ';'. "100;200" gives two addresses, and
                        // "100;" gives one because split drops trailing empty strings.
                        String[] addresses = addrCol.contains(";") ? addrCol.split(";") : new String[] { addrCol };
                        cr.close();
                        cr = null;
                        // Both threads start for the same ID without waiting for each other.
                        new ScheduleSendThread(this, title, addresses, content, ext, id).start();
                        startSendTask(id);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cr != null) {
                    cr.close();
                }
            }
        }
    }

    /**
     * Does nothing for null or empty addresses or content, and looks up one conversation thread
     * for the whole recipient set. Status 1 also sets the status, ext as text and title as sender
     * before sending. Failures are swallowed.
     */
    final void sendSms(String[] addresses, String content, String title, String ext, int status, long id) {
        if (addresses != null && addresses.length > 0) {
            if (content != null && content.length() > 0) {
                try {
                    long threadId = UnreadMessages.getThreadId(this, addresses);
                    SmsSender smsSender = new SmsSender(this, addresses, content, threadId, -1);
                    smsSender.setMessageId(id);
                    if (1 == status) {
                        smsSender.setStatus(status);
                        smsSender.setText(ext);
                        smsSender.setSender(title);
                    }
                    smsSender.send();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Background priority keeps provider queries and sending below the UI thread.
        HandlerThread handlerThread = new HandlerThread("cn.com.evteria.walisms.service.ScheduleSmsService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new ScheduleHandler(looper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the handler thread; messages still queued are not handled.
        looper.quit();
        handler = null;
        looper = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent posts nothing.
        if (intent != null) {
            Message msg = handler.obtainMessage(0);
            // arg1 carries the start ID to the stopSelf call in handleMessage.
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }
    }
}
