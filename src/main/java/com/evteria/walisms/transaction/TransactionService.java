package com.evteria.walisms.transaction;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import unnamed.ContactInfo;
import unnamed.DataMessage;
import unnamed.HttpException;
import unnamed.HttpRequest2;
import unnamed.HttpUtils;
import unnamed.LookupResult;
import unnamed.MmsPdu;
import unnamed.PduParser;
import unnamed.SettingsWrapper;

/**
 * Downloads an MMS whose notification is stored: reads the notification at the "uri" extra,
 * fetches the message at its content location over HTTP, parses it, stores it in the inbox in
 * place of the notification and broadcasts cn.com.evteria.walisms.mms_insert_complete.
 * The "type" extra is 0 for the automatic download after a push and 1 when the user asked for it.
 * While it works, the notification's "st" column (read by DownloadTracker) is "downloading"; a
 * failed download leaves "transient failure" there so the user can try again.
 */
public class TransactionService extends Service {
    public static final String ACTION_INSERT_COMPLETE = "cn.com.evteria.walisms.mms_insert_complete";
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_MANUAL = 1;

    private static final String TAG = "TransactionService";
    private static final Uri INBOX_URI = Uri.parse("content://mms/inbox");

    private HandlerThread thread;
    private Handler worker;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WaliMmsTransaction");
        thread.start();
        worker = new WorkHandler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = worker.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        worker.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class WorkHandler extends Handler {
        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String uri = intent.getStringExtra("uri");
                int type = intent.getIntExtra("type", TYPE_AUTO);
                if (uri != null) {
                    retrieve(Uri.parse(uri), type);
                }
            }
            stopSelf(msg.arg1);
        }
    }

    /** Downloads and stores the message of the notification at notificationUri. */
    void retrieve(Uri notificationUri, int type) {
        ContactInfo persister = ContactInfo.getInstance(this);
        DataMessage notification;
        try {
            SettingsWrapper pdu = persister.load(notificationUri, true);
            if (!(pdu instanceof DataMessage)) {
                Log.w(TAG, "Not a notification: " + notificationUri);
                return;
            }
            notification = (DataMessage) pdu;
        } catch (HttpException e) {
            Log.e(TAG, "Cannot load " + notificationUri, e);
            return;
        }
        byte[] location = notification.getBody();
        if (location == null) {
            return;
        }
        setState(notificationUri, DownloadTracker.STATE_DOWNLOADING);
        try {
            LookupResult result = HttpUtils.download(this,
                    HttpRequest2.create(new String(location), HttpRequest2.HttpMethod.GET, null, null));
            if (result == null || result.getCode() != 200 || result.getData() == null) {
                throw new HttpException("Download failed (" + (type == TYPE_AUTO ? "auto" : "manual") + "): "
                        + new String(location));
            }
            SettingsWrapper retrieved = new PduParser(result.getData()).parse();
            if (!(retrieved instanceof MmsPdu)) {
                throw new HttpException("Invalid M-Retrieve.conf PDU");
            }
            persister.persist(retrieved, INBOX_URI);
            getContentResolver().delete(notificationUri, null, null);
            sendBroadcast(new Intent(ACTION_INSERT_COMPLETE));
        } catch (HttpException e) {
            Log.e(TAG, "Retrieve failed", e);
            setState(notificationUri, DownloadTracker.STATE_TRANSIENT_FAILURE);
        } catch (RuntimeException e) {
            Log.e(TAG, "Retrieve failed", e);
            setState(notificationUri, DownloadTracker.STATE_TRANSIENT_FAILURE);
        }
    }

    private void setState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        getContentResolver().update(uri, values, null, null);
    }
}
