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

import java.io.IOException;

import unnamed.ContactInfo;
import unnamed.DataMessage;
import unnamed.HttpException;
import unnamed.HttpRequest2;
import unnamed.HttpUtils;
import unnamed.LookupResult;
import unnamed.MmsPdu;
import unnamed.PduHeaders;
import unnamed.PduParser;
import unnamed.PduWriter;
import unnamed.SettingsWrapper;

/**
 * Downloads an MMS whose notification is stored: reads the notification at the "uri" extra,
 * fetches the message at its content location over HTTP, parses it, stores it in the inbox in
 * place of the notification and broadcasts cn.com.evteria.walisms.mms_insert_complete.
 * The "type" extra is 0 for the automatic download after a push and 1 when the user asked for it.
 * While it works, the notification's "st" column (read by DownloadTracker) is "downloading"; a
 * failed download leaves "transient failure" there so the user can try again.
 * Type 2 sends the M-Send.req stored in the outbox (ThreadRangeChecker) to the MMSC and moves it
 * to the sent box once the MMSC accepted it; a refused message stays in the outbox.
 */
public class TransactionService extends Service {
    public static final String ACTION_INSERT_COMPLETE = "cn.com.evteria.walisms.mms_insert_complete";
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_MANUAL = 1;
    public static final int TYPE_SEND = 2;

    private static final String TAG = "TransactionService";
    private static final Uri INBOX_URI = Uri.parse("content://mms/inbox");
    private static final Uri SENT_URI = Uri.parse("content://mms/sent");
    /** The operator's MMSC, where M-Send.req PDUs are posted. */
    private static final String MMSC_URL = "http://mmsc.example/mms";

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
                if (uri != null && type == TYPE_SEND) {
                    send(Uri.parse(uri));
                } else if (uri != null) {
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
            // The message keeps the content location, so PushReceiver skips a repeated notification.
            ContentValues values = new ContentValues(1);
            values.put("ct_l", new String(location));
            getContentResolver().update(persister.persist(retrieved, INBOX_URI), values, null, null);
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

    /** Posts the message at messageUri to the MMSC and files it in the sent box. */
    void send(Uri messageUri) {
        ContactInfo persister = ContactInfo.getInstance(this);
        try {
            byte[] pdu = new PduWriter(this).compose(persister.load(messageUri, false));
            LookupResult result = HttpUtils.download(this, HttpRequest2.create(MMSC_URL,
                    HttpRequest2.HttpMethod.POST, pdu, "application/vnd.wap.mms-message"));
            SettingsWrapper conf = result == null || result.getCode() != 200 ? null
                    : new PduParser(result.getData()).parse();
            if (conf == null || conf.getRetryCount() != PduHeaders.MESSAGE_TYPE_SEND_CONF
                    || conf.getStore().getInt(PduHeaders.RESPONSE_STATUS) != 0x80) {
                throw new HttpException("Send refused: " + messageUri);
            }
            // The Message-ID ties later delivery and read reports to this message (PushReceiver).
            byte[] messageId = conf.getStore().getByteValue(PduHeaders.MESSAGE_ID);
            ContentValues values = new ContentValues(2);
            values.put("resp_st", 0x80);
            values.put("m_id", messageId == null ? null : new String(messageId));
            getContentResolver().update(messageUri, values, null, null);
            persister.moveTo(messageUri, SENT_URI);
        } catch (HttpException e) {
            Log.e(TAG, "Send failed", e);
        } catch (IOException e) {
            Log.e(TAG, "Send failed", e);
        }
    }

    private void setState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put("st", state);
        getContentResolver().update(uri, values, null, null);
    }
}
