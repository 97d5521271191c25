/*
 * Intercepts incoming SMS broadcasts, either giving spam to a filter or repackaging the message
 * for SmsReceiverService. When "intercept_switch" is on, the filter decides first. A match aborts
 * the broadcast, announces spam to the app and may post a spam notification. Otherwise the PDUs
 * are parsed into intent extras. Class 0 messages are shown in ClassZeroActivity, and other
 * messages go to SmsReceiverService through startServiceWithWakeLock. The wake lock, its monitor
 * object and the screen-light flag are static and shared by all receiver instances.
 */
package cn.com.evteria.walisms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.telephony.SmsMessage;

import com.evteria.walisms.ui.ClassZeroActivity;
import com.evteria.walisms.ui.PreferenceStore;

import unnamed.SmsDao;
import android.provider.Telephony;

public class PrivilegedSmsReceiver extends BroadcastReceiver {

    /**
     * Created lazily by the first start that lights the screen and reused afterwards; guarded by
     * lock.
     */
    static PowerManager.WakeLock wakeLock;
    static final Object lock = new Object();
    /**
     * Refreshed from "msg_notify_screen_light" inside startServiceWithWakeLock just before it is
     * read.
     */
    static boolean lightScreen = true;

    private static void sendSpamBroadcast(Context context) {
        Intent i = new Intent("cn.com.evteria.walisms.recevied_spam_sms");
        context.sendBroadcast(i);
    }

    /**
     * Doing the acquire and the service start under one monitor keeps concurrent callers from
     * creating two wake locks. Because the lock is not reference-counted, a repeated acquire
     * renews the eight-second timeout instead of stacking, and that timeout is what releases it.
     */
    public static void startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (lock) {
            lightScreen = PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("msg_notify_screen_light", true);
            if (lightScreen) {
                if (null == wakeLock) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "StartingWaliSmsService");
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire(8000);
            }
            context.startService(intent);
        }
    }

    /**
     * 显示Class 0 短信
     */
    private void showClassZeroSms(Context context, SmsMessage msg) {
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK, and
        // MULTIPLE_TASK lets each class 0 message open its own task.
        Intent intent = new Intent(context, ClassZeroActivity.class);
        intent.putExtra("CLASS_ZERO_BODY", msg.getMessageBody()).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        context.startActivity(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only SMS delivery broadcasts are handled; any other action returns with the broadcast
        // untouched.
        if (!intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            return;
        }
        boolean replaceMessage = false;
        boolean isWaliSmsEnabled = true;
        boolean notifySpam = true;
        boolean isClassZero = false;
        boolean shouldCatchSms = true;
        PreferenceStore preStore = PreferenceStore.getInstance(context.getApplicationContext());
        // Both preferences default to true, so a null store leaves filtering and spam notification
        // on.
        if (preStore != null) {
            notifySpam = preStore.getBoolean("intercept_nofity_method", true);
            isWaliSmsEnabled = preStore.getBoolean("intercept_switch", true);
        }
        if (isWaliSmsEnabled) {
            com.drarivik.kinghelper.firewall.core.a msgFilter = new com.drarivik.kinghelper.firewall.core.a();
            // A non-negative result is treated as a filtered message ID, and that message takes
            // the spam path. A negative result continues to normal parsing below.
            long sms_id = msgFilter.a(context.getApplicationContext(), intent, this);
            if (sms_id >= 0) {
                // abortBroadcast keeps lower-priority receivers from seeing this ordered
                // broadcast.
                abortBroadcast();
                sendSpamBroadcast(context);
                if (notifySpam) {
                    String address = null;
                    String content = null;
                    long date = System.currentTimeMillis();
                    // Starts at 1, so a null unread cursor still leads to loading the filtered
                    // message's own details.
                    int messageCount = 1;
                    try {
                        SmsDao.open(context.getApplicationContext());
                        String[] projection = new String[] { android.provider.BaseColumns._ID };
                        String selection = android.provider.Telephony.TextBasedSmsColumns.READ + "=0";
                        Cursor unReadCursor = SmsDao.query(projection, selection, null, null, null, null);
                        if (unReadCursor != null) {
                            messageCount = unReadCursor.getCount();
                            unReadCursor.close();
                        }
                    } catch (Exception e) {
                        // A failing count query closes the DAO and drops the notification; the
                        // broadcast has already been aborted.
                        SmsDao.close();
                        return;
                    }
                    // Details are loaded only for a single unread message. With three unread, the
                    // notification gets count 3, null address and content, and the current time.
                    if (messageCount == 1) {
                        try {
                            Cursor cursor = SmsDao.queryById((int) sms_id);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int column = cursor.getColumnIndex(android.provider.Telephony.TextBasedSmsColumns.ADDRESS);
                                    address = cursor.getString(column);
                                    column = cursor.getColumnIndex(android.provider.Telephony.TextBasedSmsColumns.BODY);
                                    content = cursor.getString(column);
                                    column = cursor.getColumnIndex(android.provider.Telephony.TextBasedSmsColumns.DATE);
                                    date = cursor.getLong(column);
                                }
                                cursor.close();
                            }
                        } catch (Exception e) {
                            SmsDao.close();
                            return;
                        }
                    }
                    // Every path that reaches here or returns early above closes the DAO it
                    // opened.
                    SmsDao.close();
                    NotificationHelper.sendSmsReceived(context, "spam_notify", messageCount, address, content, date, sms_id);
                }
                // A filtered message never reaches the parsing and service path below.
                return;
            }
        }

        try {
            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // The first PDU supplies the sender, flags and timestamp for the whole message.
            SmsMessage sms = msgs[0];

            // Get all incoming SMS messages in order to build a
            // complete message...
            // (In some cases we may have received multiple messages
            // as a single "object" in the initial Intent!)
            String body;
            // One PDU, or a replace-type message, uses the first part's display body. Otherwise
            // the parts are concatenated in order, so parts "Hel" and "lo" give "Hello".
            if (msgs.length == 1 || sms.isReplace()) {
                body = sms.getDisplayMessageBody();
            } else {
                StringBuilder bodyText = new StringBuilder();
                for (int i = 0; i < msgs.length; i++) {
                    bodyText.append(msgs[i].getMessageBody());
                }
                body = bodyText.toString();
            }
            replaceMessage = sms.isReplace();
            // The parsed fields ride on the same intent that is forwarded to SmsReceiverService
            // below.
            intent.putExtra("cn.com.evteria.walisms.replace", replaceMessage);
            intent.putExtra("cn.com.evteria.walisms.address", sms.getDisplayOriginatingAddress());
            intent.putExtra("cn.com.evteria.walisms.body", body);
            intent.putExtra("cn.com.evteria.walisms.service_center", sms.getServiceCenterAddress());
            intent.putExtra("cn.com.evteria.walisms.reply_path_present", sms.isReplyPathPresent());
            intent.putExtra("cn.com.evteria.walisms.protocol", sms.getProtocolIdentifier());
            intent.putExtra("cn.com.evteria.walisms.subject", sms.getPseudoSubject());
            intent.putExtra("cn.com.evteria.walisms.time_stamp", sms.getTimestampMillis());

            // 是否是Class Zero的短信
            if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
                showClassZeroSms(context, sms);
                isClassZero = true;
            }
        } catch (Exception e) {
            // A parse failure, such as an empty PDU array at msgs[0], leaves the broadcast
            // un-aborted so other receivers still get it. The intent is still forwarded, with
            // catch_sms false.
            shouldCatchSms = false;
        }

        // 如果拦截到短信了，则终止广播
        if (shouldCatchSms) {
            abortBroadcast();
        }
        // Class 0 messages are only displayed and are not forwarded to the service.
        if (isClassZero == false) {
            intent.putExtra("cn.com.evteria.walisms.catch_sms", shouldCatchSms);
            intent.setClass(context, SmsReceiverService.class);
            // The ordered broadcast's current result code travels along as "result".
            intent.putExtra("result", getResultCode());
            startServiceWithWakeLock(context, intent);
        }
    }
}
