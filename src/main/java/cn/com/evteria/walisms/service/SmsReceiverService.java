/*
 * Handles the intents SmsReceiver forwards: onStart queues each one with its startId onto a
 * background HandlerThread, and ServiceHandler dispatches on the action to handleSms,
 * pollPendingMessage or handleSent. After each intent it calls SmsReceiver.stopServiceAndRelease
 * with that startId. handleSms stores an incoming SMS in the inbox, replacing or inserting, then
 * calls notifyIncoming, which may open IncommingMessageActivity and posts a notification through
 * NotificationHelper. handleSent updates the sent message's type and any schedule row, then
 * signals uiHandler. The per-message fields are set at the start of handling each intent and read
 * by the helpers that follow.
 */
package cn.com.evteria.walisms.service;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;

import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.popup.IncommingMessageActivity;
import com.evteria.walisms.ui.PreferenceStore;

import unnamed.AppUtils;
import unnamed.MessageInfo;
import unnamed.SafeResolver;
import unnamed.SmsSender;
import android.provider.Telephony;
import unnamed.UnreadMessages;

public class SmsReceiverService extends Service {
    
    private static final String[] statusProjection = {"status"};
    
    /**
     * Column 0 must stay _id, since replaceOrInsert reads the row id with getLong(0).
     */
    private static final String[] smsProjection = {"_id", "address", "protocol"};
    
    private Looper looper;
    
    private Handler uiHandler = new SmsReceiverHandler(this);
    
    private ServiceHandler handler;
    
    private int resultCode;
    
    private boolean catchSms;
    
    private String address;
    
    private String body;
    
    private int protocol;
    
    /**
     * Milliseconds; starts as the local clock and may be replaced by the sender's timestamp in
     * handleSms.
     */
    private long receivedTime;
    
    
    /**
     * Chooses by the "replace" extra, defaulting to a plain insert; both paths expect handleSms to
     * have filled address, body, protocol and receivedTime first.
     */
    private Uri insertMessage(Context context, Intent intent, int errorCode) {
        if (intent.getBooleanExtra("cn.com.evteria.walisms.replace", false)) { return replaceOrInsert(context, intent, errorCode); }
        return insertNew(context, intent, errorCode);
    }
    
    
    private static void sendStatusBroadcast(Context context) {
        Intent intent = new Intent("cn.com.evteria.walisms.schedule.sms.status");
        context.sendBroadcast(intent);
    }
    
    
    /**
     * Tries UnreadMessages.getLatestUnread up to 8 times, sleeping 1.5 s after each miss. A
     * message that never appears holds the handler thread for about 12 s (8 × 1500 ms) and delays
     * later queued intents; an interrupt only cuts one sleep short.
     */
    private void pollPendingMessage(Intent intent) {
        MessageInfo messageInfo = null;
        int count = 0;
        while (messageInfo == null && count < 8) {
            messageInfo = UnreadMessages.getLatestUnread(this);
            if (messageInfo != null) {
                // A found message goes down the popup and notification path with its own stored
                // date.
                showMessage(messageInfo);
            } else {
                count++;
                try {
                    Thread.sleep(1500L);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
    
    
    private void handleSms(Intent intent, int errorCode) {
        // Defaults to true, so intents without this extra are written to the inbox here.
        this.catchSms = intent.getBooleanExtra("cn.com.evteria.walisms.catch_sms", true);
        this.address = intent.getStringExtra("cn.com.evteria.walisms.address");
        this.body = intent.getStringExtra("cn.com.evteria.walisms.body");
        this.protocol = intent.getIntExtra("cn.com.evteria.walisms.protocol", 0);
        this.receivedTime = System.currentTimeMillis();
        // With no timestamp extra the default equals receivedTime, delta is 0 and the local time
        // stays.
        long timestamp = intent.getLongExtra("cn.com.evteria.walisms.time_stamp", this.receivedTime);
        long delta = Math.abs(this.receivedTime - timestamp);
        // Keep the local time when the message time is within half an hour of it or about eight hours off
        if ((delta < 28200000 || delta > 29400000) && delta >= 1800000) {
            // Example: a 2-hour gap (7200000 ms) is neither under 1800000 nor within
            // 28200000–29400000, so the sender's time is used; an 8-hour gap (28800000) keeps the
            // local time.
            this.receivedTime = timestamp;
        }
        if (this.catchSms) {
            Uri messageUri = null;
            // Insert failures are swallowed; messageUri stays null and no notification is raised.
            try {
                messageUri = insertMessage(this, intent, errorCode);
            } catch (Exception ignored) {
            }
            if (messageUri != null) {
                MessageInfo messageInfo = new MessageInfo(this, this.address, this.body, this.receivedTime, messageUri);
                notifyIncoming(messageInfo, this.receivedTime, false);
            }
        } else {
            // Polls UnreadMessages.getLatestUnreadFromOtherThread the same way pollPendingMessage
            // polls, up to 8 tries 1.5 s apart, and shows the found message with the local
            // receivedTime as its date.
            MessageInfo messageInfo = null;
            int retry = 0;
            while (messageInfo == null && retry < 8) {
                messageInfo = UnreadMessages.getLatestUnreadFromOtherThread(this, 0L);
                if (messageInfo != null) {
                    notifyIncoming(messageInfo, this.receivedTime, false);
                } else {
                    retry++;
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }
    
    
    /**
     * Polled messages use their stored date and pass fromThread as true, which skips markRead and
     * sets the popup's mms extra.
     */
    private void showMessage(MessageInfo messageInfo) {
        notifyIncoming(messageInfo, messageInfo.getDate(), true);
    }
    
    
    /**
     * Produces two independent outputs. A popup appears when no call is active,
     * AppUtils.isMessagingForeground is false and "sms_popup" is on. A notification is posted when
     * "message_notification" is on. Either, both or neither may fire.
     */
    private void notifyIncoming(MessageInfo messageInfo, long timestamp, boolean fromThread) {
        String address = messageInfo.getPhoneNumber();
        String body = messageInfo.getBody();
        PreferenceStore prefs = PreferenceStore.getInstance(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing or active call suppresses only the popup, not the notification.
        boolean callIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        int secureMode = prefs.getInt("secure_mode", 0);
        if (callIdle && !AppUtils.isMessagingForeground(this) && prefs.getBoolean("sms_popup", true)) {
            // Only directly stored messages are marked read here, before the popup opens.
            if (!fromThread) {
                messageInfo.markRead();
            }
            long messageId = messageInfo.getMessageId();
            Intent popupIntent = new Intent(this, IncommingMessageActivity.class);
            popupIntent.setFlags(276824064);
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.name", messageInfo.getContactName());
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.number", address);
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.contact_id", messageInfo.getContactId());
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.body", body);
            // Content is shown only with the preference on and secure mode 0; any nonzero
            // secure_mode hides it whatever the preference says.
            if (prefs.getBoolean("sms_popup_show_content", true) && secureMode == 0) {
                popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.show_content", true);
            } else {
                popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.show_content", false);
            }
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.date", timestamp);
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.mms", fromThread);
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.msg_id", messageId);
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.thread_id", messageInfo.getThreadId());
            popupIntent.putExtra("cn.com.evteria.walisms.IncommingMessageDialog.unread_count", messageInfo.getUnreadCount());
            startActivity(popupIntent);
        }
        if (prefs.getBoolean("message_notification", true)) {
            // Builds the notification text: the contact name, or the address when the name is
            // blank, then ':' and either the body or the unread-count text; when the body is blank
            // nothing follows the name.
            StringBuilder sb = new StringBuilder(256);
            String name = messageInfo.getContactName();
            if (name != null && name.trim().length() > 0) {
                sb.append(name);
            } else {
                sb.append(address);
            }
            boolean showContent = prefs.getBoolean("msg_notify_show_content", true);
            int unread = messageInfo.getUnreadCount();
            if (body != null && body.trim().length() > 0) {
                sb.append(':');
                if (showContent && secureMode == 0) {
                    sb.append(body);
                } else {
                    sb.append(getString(R.string.tip_notify_status, unread));
                }
            }
            String detail;
            // Example: unread 3 gives the count text for 3; unread 1 with content allowed gives
            // the body; unread 1 with content hidden gives the count text for 1.
            if (unread > 1) {
                detail = getString(R.string.tip_notify_status, unread);
            } else if (showContent && secureMode == 0) {
                detail = body;
            } else {
                detail = getString(R.string.tip_notify_status, 1);
            }
            String ticker;
            // A null or blank detail, such as unread 1 with an empty body, falls back to the
            // received-MMS or received-SMS string depending on fromThread.
            if ((ticker = detail) == null || ticker.trim().length() <= 0) {
                if (fromThread) {
                    ticker = getResources().getString(R.string.receive_mms);
                } else {
                    ticker = getResources().getString(R.string.receive_sms);
                }
            }
            // The title is the new-messages string when more than one message is unread, otherwise
            // the contact name, or the address when the name is blank; both calls under unread > 1
            // pass identical arguments.
            if (unread > 1) {
                if (name != null && name.trim().length() > 0) {
                    NotificationHelper.sendNotify(this, "notify", sb.toString(), ticker, getResources().getString(R.string.new_messages), address, messageInfo.getThreadId(), timestamp, unread);
                } else {
                    NotificationHelper.sendNotify(this, "notify", sb.toString(), ticker, getResources().getString(R.string.new_messages), address, messageInfo.getThreadId(), timestamp, unread);
                }
            } else if (name != null && name.trim().length() > 0) {
                NotificationHelper.sendNotify(this, "notify", sb.toString(), ticker, name, address, messageInfo.getThreadId(), timestamp, unread);
            } else {
                NotificationHelper.sendNotify(this, "notify", sb.toString(), ticker, address, address, messageInfo.getThreadId(), timestamp, unread);
            }
        }
    }
    
    
    /**
     * Looks for a schedule row with this message's id and, if one exists, sets its status to 2 and
     * broadcasts the change. Returns whether the row was found. Any exception, such as a URI
     * without a numeric id, is swallowed and leaves the result as last set.
     */
    private boolean updateMessageStatus(Uri uri) {
        boolean scheduledSet = false;
        Cursor cursor = null;
        try {
            long messageId = ContentUris.parseId(uri);
            cursor = getContentResolver().query(ProviderContracts.ScheduleColumns.CONTENT_URI, statusProjection, "message_id=" + messageId, null, null);
            if (cursor == null || !cursor.moveToNext()) {
                scheduledSet = false;
            } else {
                scheduledSet = true;
            }
            if (cursor != null) {
                // Closed and nulled here so the finally block does not close it a second time.
                cursor.close();
                cursor = null;
            }
            if (scheduledSet) {
                ContentValues values = new ContentValues(1);
                values.put("status", 2);
                getContentResolver().update(ProviderContracts.ScheduleColumns.CONTENT_URI, values, "message_id=" + messageId, null);
                sendStatusBroadcast(this);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        return scheduledSet;
    }
    
    
    /**
     * Reads the fields set by handleSms, so it only gives the right values while an incoming SMS
     * is being handled. read is always 0, and the subject column is left out when the extra is
     * missing or empty.
     */
    private ContentValues buildValues(Intent intent) {
        ContentValues values = new ContentValues();
        values.put("address", this.address);
        values.put("date", this.receivedTime);
        values.put("protocol", this.protocol);
        values.put("read", 0);
        String subject = intent.getStringExtra("cn.com.evteria.walisms.subject");
        if (subject != null && subject.length() > 0) {
            values.put("subject", subject);
        }
        // Stored as 1 or 0; a missing extra counts as 0.
        values.put("reply_path_present", intent.getBooleanExtra("cn.com.evteria.walisms.reply_path_present", false) ? 1 : 0);
        values.put("service_center", intent.getStringExtra("cn.com.evteria.walisms.service_center"));
        return values;
    }
    
    
    /**
     * Finds the first inbox row with the same address and protocol, overwrites its columns
     * (including body, date and read=0) with the new message, and returns that row's URI. A null
     * cursor or no match falls back to insertNew.
     */
    private Uri replaceOrInsert(Context context, Intent intent, int errorCode) {
        ContentValues values = buildValues(intent);
        values.put("body", this.body);
        ContentResolver resolver = context.getContentResolver();
        String[] args = {this.address, Integer.toString(this.protocol)};
        Cursor cursor = SafeResolver.querySafely(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, smsProjection, "address = ? AND protocol = ?", args, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long rowId = cursor.getLong(0);
                    // Built on the general SMS URI rather than the inbox one, from the _id read as
                    // column 0.
                    Uri existingUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, rowId);
                    SafeResolver.updateSafely(context, resolver, existingUri, values, null, null);
                    return existingUri;
                }
            } finally {
                cursor.close();
            }
        }
        return insertNew(context, intent, errorCode);
    }
    
    
    /**
     * resultCode comes from the "result" extra, which defaults to -1 (Activity.RESULT_OK), so a
     * missing code counts as success, and 0 does too. Success sets type 2 and sends uiHandler
     * message 0. Any other code sets type 5 and sends message 3 when a schedule row was marked,
     * else message 2.
     */
    private void handleSent(Intent intent, int errorCode) {
        boolean scheduled = false;
        Uri uri = intent.getData();
        if (this.resultCode == Activity.RESULT_OK || this.resultCode == 0) {
            SmsSender.updateType(this, uri, 2);
            scheduled = false;
        } else {
            SmsSender.updateType(this, uri, 5);
            // Only failures touch the schedule table.
            scheduled = updateMessageStatus(uri);
        }
        if (this.resultCode == Activity.RESULT_OK || this.resultCode == 0) {
            uiHandler.sendEmptyMessage(0);
        } else {
            if (scheduled) {
                uiHandler.sendEmptyMessage(3);
            } else {
                uiHandler.sendEmptyMessage(2);
            }
        }
    }
    
    
    /**
     * Returns whatever SafeResolver.insertSafely gives; a null result makes handleSms skip the
     * notification.
     */
    private Uri insertNew(Context context, Intent intent, int errorCode) {
        ContentValues values = buildValues(intent);
        values.put("body", this.body);
        return SafeResolver.insertSafely(context, context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI, values);
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    @Override
    public void onCreate() {
        // Background priority; intents are processed one at a time on this thread, in arrival
        // order.
        HandlerThread thread = new HandlerThread("WaliSmsReceiverService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(this.looper);
    }
    
    
    @Override
    public void onDestroy() {
        // Messages still queued on the looper are dropped when it quits.
        this.looper.quit();
        this.handler = null;
        this.uiHandler = null;
    }
    
    
    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent is skipped entirely, and no stop is attempted for its startId.
        if (intent != null) {
            Message msg = this.handler.obtainMessage();
            // startId rides in arg1 so the handler can pass it to stopServiceAndRelease once the
            // work is done.
            msg.arg1 = startId;
            msg.obj = intent;
            this.handler.sendMessage(msg);
        }
    }
    
    private final class ServiceHandler extends Handler {
        
        
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        
        @Override
        public void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            int errorCode = intent.getIntExtra("errorCode", 0);
            // Read here, on the handler thread, so each intent is judged by its own result.
            SmsReceiverService.this.resultCode = intent.getIntExtra("result", -1);
            if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                SmsReceiverService.this.handleSms(intent, errorCode);
            } else if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {
                SmsReceiverService.this.pollPendingMessage(intent);
            } else if ("com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
                SmsReceiverService.this.handleSent(intent, errorCode);
            } else if ("cn.com.evteria.walisms.mms_insert_complete".endsWith(action)) {
                SmsReceiverService.this.pollPendingMessage(intent);
            }
            // Runs after every action, including unrecognized ones, so each queued intent ends
            // with a stop attempt for its own startId.
            SmsReceiver.stopServiceAndRelease(SmsReceiverService.this, serviceId);
        }
    }
    
}
