/*
 * Handles WAP push broadcasts: MMS pushes are processed here and everything else is forwarded to
 * SmsReceiverService. For an MMS push it aborts the broadcast, may light the screen, and passes
 * the intent to MmsPushTask, which parses the "data" bytes off the main thread. Type 130 is stored
 * in the MMS inbox unless a row with the same content location exists, and then TransactionService
 * is started for it. Types 134 and 136 are stored only when findThreadId matches one message, and
 * are then placed on that message's thread. lightScreen is set in onReceive and read by
 * startServiceWithWakeLock.
 */
package cn.com.evteria.walisms.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.evteria.walisms.transaction.TransactionService;
import com.evteria.walisms.ui.PreferenceStore;

import unnamed.BytesRequest;
import unnamed.ContactInfo;
import unnamed.DataMessage;
import unnamed.HttpException;
import unnamed.LogUtils;
import unnamed.PduParser;
import unnamed.ReportPdu;
import unnamed.SafeResolver;
import unnamed.SettingsWrapper;
import android.provider.Telephony.Mms;

public class PushReceiver extends BroadcastReceiver {

    static PowerManager.WakeLock wakeLock;
    static final Object lock = new Object();
    /**
     * Static and rewritten on each onReceive, so startServiceWithWakeLock uses the value from the
     * latest broadcast.
     */
    static boolean lightScreen = true;

    /**
     * Does not re-read the preference; it relies on onReceive having set lightScreen just before.
     * The lock is not reference-counted and has an eight-second timeout, so repeated calls renew
     * it rather than stack.
     */
    public static void startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (lock) {
            if (lightScreen) {
                if (null == wakeLock) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "StartingWaliMmsService");
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire(8000);
            }
            context.startService(intent);
        }
    }

    /**
     * Builds a selection matching m_id to the PDU's identifier and m_type to 128. Type 134 takes
     * the identifier from ReportPdu.getMessageId, and any other type takes it from
     * BytesRequest.getAttachment. A PDU of the wrong class throws ClassCastException, which the
     * task catches as a RuntimeException.
     */
    private static long findThreadId(Context context, SettingsWrapper pudu, int type) {
        String messageId;

        if (type == 134) {
            messageId = new String(((ReportPdu) pudu).getMessageId());
        } else {
            messageId = new String(((BytesRequest) pudu).getAttachment());
        }

        StringBuilder builder = new StringBuilder(40);
        builder.append("m_id");
        builder.append('=');
        // sqlEscapeString quotes the identifier, so a'b becomes 'a''b' and stays inside the
        // literal.
        builder.append(DatabaseUtils.sqlEscapeString(messageId));
        builder.append(" AND ");
        builder.append("m_type");
        builder.append('=');
        builder.append(128);

        Cursor cursor = SafeResolver.querySafely(context, context.getContentResolver(), Mms.CONTENT_URI,
                new String[] { "thread_id" }, builder.toString(), null, null);

        if (cursor != null) {
            try {
                // Exactly one match is required; zero rows or several rows both yield -1.
                if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Uses the PDU body as the content location and returns true when any MMS row already has that
     * ct_l value. A null body returns false, so that push gets stored.
     */
    private static boolean mmsExists(Context context, DataMessage rr) {
        byte[] rawLocation = rr.getBody();

        if (rawLocation != null) {
            String selection = "ct_l = ?";
            String[] selectionArgs = new String[] { new String(rawLocation) };
            Cursor cursor = SafeResolver.querySafely(context, context.getContentResolver(), Mms.CONTENT_URI,
                    new String[] { android.provider.BaseColumns._ID }, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0)
                        return true;
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        lightScreen = PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("msg_notify_screen_light", true);
        // The type check calls equals on the constant, so a missing type falls to the forwarding
        // branch instead of throwing.
        if (intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")
                && "application/vnd.wap.mms-message".equals(intent.getType())) {
            abortBroadcast();
            if (lightScreen) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A separate local wake lock for each push; its eight-second timeout is what
                // releases it.
                PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                        "WaliMmsPushReceiver");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(8000);
            }
            // Parsing and storing run on AsyncTask's background thread, which keeps provider work
            // off the receiver's main thread.
            new MmsPushTask(context).execute(intent);
        } else {
            // Non-MMS pushes take the shared-lock path and carry the ordered broadcast's result
            // code.
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());
            startServiceWithWakeLock(context, intent);
        }
    }

    private class MmsPushTask extends AsyncTask<Intent, Void, Void> {
        private Context context;

        public MmsPushTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Intent... intents) {
            Intent intent = intents[0];
            // Get raw PDU push-data from the message and parse it
            byte[] pushData = intent.getByteArrayExtra("data");
            PduParser stringStringPduParser = new PduParser(pushData);
            SettingsWrapper pdu = stringStringPduParser.parse();

            // A null parse result skips all storage.
            if (null != pdu) {
                ContactInfo info = ContactInfo.getInstance(context);
    
                final ContentResolver cr = context.getContentResolver();
                // getRetryCount supplies the PDU type that selects the switch branch.
                int type = pdu.getRetryCount();
                try {
                    switch (type) {
                    case 130: {
                        // A repeated push for content already stored is dropped.
                        if (mmsExists(context, (DataMessage) pdu)) {
                            return null;
                        }
                        Uri uri = info.persist(pdu, Mms.Inbox.CONTENT_URI);
                        Intent serviceIntent = new Intent(context, TransactionService.class);
                        serviceIntent.putExtra("uri", uri.toString());
                        // The stored row's URI and type 0 are what TransactionService receives.
                        serviceIntent.putExtra("type", 0);
                        context.startService(serviceIntent);
                        break;
                    } case 134:
                    case 136: {
                        // Without a single matching stored message, the PDU is not stored.
                        long threadId = findThreadId(context, pdu, type);
                        if (threadId != -1) {
                            Uri uri = info.persist(pdu, Mms.Inbox.CONTENT_URI);
                            ContentValues values = new ContentValues(1);
                            values.put("thread_id", threadId);
                            // The null where clause limits the update to the row named by the URI
                            // returned from persist.
                            SafeResolver.updateSafely(context, cr, uri, values,
                                    null/*
                                         * where
                                         */, null /* selectionArg */);
                        }
                        break;
                    } default:
                        LogUtils.logMessage("PushReceiver", "Received unrecognized PDU.");
                    }
                } catch (HttpException e) {
                    // Storage failures are logged with the PDU type and do not escape
                    // doInBackground.
                    LogUtils.logError("PushReceiver", "Failed to save the data from PUSH: type=" + type, e);
                } catch (RuntimeException e) {
                    LogUtils.logError("PushReceiver", "Unexpected RuntimeException.", e);
                } 
            }
            return null;
        }
    }
}
