/*
 * Runs a HandlerThread whose workHandler passes numbered messages to ServiceMessageHandler.
 * onStart maps the "method" extra of each start intent to one of those codes, first copying
 * notification text, counts and spam details into fields the callback can read later. onCreate
 * also registers ScreenReceiver for screen on/off broadcasts and two content observers delivered
 * on the same thread. Helper methods write rows to the MMS/SMS statistics table, save a next
 * update time and start worker threads; saveUpdateTime relies on the static instance set in
 * onCreate.
 */
package cn.com.evteria.walisms.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.provider.ServiceNumberHelper;

import com.evteria.walisms.ui.PreferenceStore;

import java.util.Calendar;

import unnamed.DateUtils;
import unnamed.NotificationHelper;
import unnamed.PhoneNumber;
import unnamed.SettingsManager;
import unnamed.SmsNotifier;
import android.provider.Telephony;
import unnamed.UnreadMessages;

public class WaliSmsService extends Service {
    
    /**
     * Set first in onCreate; saveUpdateTime reads preferences through it.
     */
    static WaliSmsService instance;
    
    PreferenceStore settings;
    
    NotificationHelper normalNotice;
    
    NotificationHelper tickNotice;
    
    NotificationHelper spamNotice;
    
    NotificationHelper rejectedNotice;
    
    NotificationHelper simFullNotice;
    
    /**
     * These text fields are written by onStart just before the matching message is sent, so the
     * callback sees the values from the latest start.
     */
    String tickText;
    
    String titleText;
    
    String detailText;
    
    String phoneNumber;
    
    long spamMessageId;
    
    long spamDate;
    
    String spamBody;
    
    boolean smsRejected;
    
    boolean booted = false;
    
    
    int unreadCount = 0;
    
    
    /**
     * In seconds: set from currentTimeMillis()/1000 in registerSmsObserver and from the bundle
     * date in recordMmsIfAbsent.
     */
    long lastSeenTime;
    
    
    boolean active;
    
    private ScreenReceiver screenReceiver;
    
    private ContentObserver smsObserver;
    
    private ContentObserver mmsObserver;
    
    SmsNotifier smsNotifier;
    
    ContentResolver resolver;
    
    Handler workHandler = null;
    
    /**
     * Created with the service but started in onCreate; a HandlerThread can be started only once.
     */
    HandlerThread serviceThread = new HandlerThread("ServiceThread");
    
    
    private Handler.Callback messageCallback = new ServiceMessageHandler(this);
    
    PhoneNumber statsHelper;
    
    
    /**
     * Adds a statistics row for one MMS, with type 1 and count 1, only when
     * ServiceNumberHelper.hasReceipt reports none yet. The bundle date is stored times 1000 (120
     * becomes 120000), while lastSeenTime keeps the unscaled value. Missing keys read as 0, and
     * any exception is swallowed.
     */
    void recordMmsIfAbsent(Bundle data) {
        try {
            long msgId = data.getLong("message_id");
            long threadId = data.getLong("thread_id");
            long date = data.getLong("date");
            boolean rec = ServiceNumberHelper.hasReceipt(this.resolver, true, msgId, threadId);
            if (!rec) {
                this.lastSeenTime = date;
                ContentValues statValues = new ContentValues(8);
                statValues.put("message_id", msgId);
                statValues.put("thread_id", threadId);
                statValues.put("date", 1000 * date);
                statValues.put("type", 1);
                statValues.put("count", 1);
                this.resolver.insert(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, statValues);
            }
        } catch (Exception ignored) {
        }
    }
    
    
    /**
     * Stores a date one day (86400000 ms) ahead when simula is true and three days (259200000 ms)
     * ahead otherwise, saved as text from DateUtils.formatCompactDate under "update_time".
     */
    void saveUpdateTime(boolean simula) {
        PreferenceStore store = PreferenceStore.getInstance(instance);
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        if (simula) {
            calendar.setTimeInMillis(currentTime + 86400000);
        } else {
            calendar.setTimeInMillis(currentTime + 259200000);
        }
        String timeStr = DateUtils.formatCompactDate(calendar.getTime());
        store.putString("update_time", timeStr);
        store.save();
    }
    
    
    /**
     * Writes one statistics row per message; the date is stored as given, without the scaling
     * recordMmsIfAbsent applies.
     */
    final void insertMessage(Bundle bundle) {
        try {
            ContentValues statValues = new ContentValues(8);
            statValues.put("message_id", bundle.getLong("message_id"));
            statValues.put("thread_id", bundle.getLong("thread_id"));
            statValues.put("date", bundle.getLong("date"));
            statValues.put("address", bundle.getString("address"));
            String msgBody = bundle.getString("body");
            if (msgBody != null && msgBody.length() > 0) {
                // Element 0 of calculateLength is the number of SMS segments the body needs, e.g.
                // 2 for a 200-character plain-text body; a null or empty body writes no count
                // column.
                int[] lengthInfo = SmsMessage.calculateLength(msgBody, false);
                if (lengthInfo != null && lengthInfo.length > 0) {
                    statValues.put("count", lengthInfo[0]);
                }
            }
            this.resolver.insert(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, statValues);
        } catch (Exception ignored) {
        }
    }
    
    
    final void startSyncThread() {
        new AttachmentCollectThread(this).start();
    }
    
    
    final void startRefreshThread() {
        new MmsStatInitThread(this).start();
    }
    
    
    private void registerSmsObserver() {
        this.smsObserver = new LatestSmsObserver(this, this.workHandler);
        // Sets the seen-time mark to the current time in seconds before the observer is
        // registered.
        this.lastSeenTime = System.currentTimeMillis() / 1000;
        // LatestSmsObserver watches the MMS URI and its descendants; its callbacks run on
        // workHandler's thread.
        this.resolver.registerContentObserver(Telephony.Mms.CONTENT_URI, true, this.smsObserver);
    }
    
    
    private void registerMmsObserver() {
        this.mmsObserver = new SmsChangeObserver(this, this.workHandler);
        // SmsChangeObserver watches the SMS URI and its descendants, also on workHandler.
        this.resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, this.mmsObserver);
    }
    
    
    /**
     * Starts RegisterThread2 only when no "UID" preference is stored and the telephony service is
     * available; once a UID exists, calls do nothing.
     */
    public void startAccountCheck() {
        String uid = PreferenceStore.getInstance(this).getString("UID");
        if (uid == null) {
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                Thread accountThread = new RegisterThread2(this);
                accountThread.start();
            }
        }
    }
    
    
    /**
     * Each call starts a new UpdateCheckThread2; nothing here prevents several from running at
     * once.
     */
    public void startBackgroundTask() {
        Thread thread = new UpdateCheckThread2(this);
        thread.start();
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    @Override
    public void onCreate() {
        instance = this;
        this.settings = PreferenceStore.getInstance(instance);
        // The thread must be started before getLooper(), which waits for its looper; workHandler
        // must exist before the observers that receive it.
        this.serviceThread.start();
        this.workHandler = new Handler(this.serviceThread.getLooper(), messageCallback);
        this.smsNotifier = new SmsNotifier(this);
        this.screenReceiver = new ScreenReceiver();
        this.statsHelper = new PhoneNumber();
        SettingsManager.getInstance(this);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        registerReceiver(this.screenReceiver, screenFilter);
        // Assigned before the observer registrations, which call through it.
        this.resolver = getContentResolver();
        registerSmsObserver();
        registerMmsObserver();
    }
    
    
    @Override
    public void onDestroy() {
        unregisterReceiver(this.screenReceiver);
        this.screenReceiver = null;
        this.smsNotifier.release();
        this.smsNotifier = null;
        this.resolver.unregisterContentObserver(this.mmsObserver);
        this.resolver.unregisterContentObserver(this.smsObserver);
        // quit() stops the looper, and messages still queued are dropped.
        this.serviceThread.quit();
        this.serviceThread.interrupt();
        super.onDestroy();
    }
    
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            boolean activateScreen = true;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String method = bundle.getString("method");
                if ("cancel_notify".equals(method)) {
                    this.workHandler.sendEmptyMessage(8194);
                } else if ("notify".equals(method)) {
                    this.tickText = bundle.getString("tick");
                    this.titleText = bundle.getString("title");
                    this.detailText = bundle.getString("detail");
                    // Reads 0 when the extra is absent.
                    this.unreadCount = bundle.getInt("unread_count");
                    this.phoneNumber = bundle.getString("cn.com.evteria.walisms.phone_number");
                    this.workHandler.sendEmptyMessage(8195);
                } else if ("update_notify".equals(method)) {
                    this.tickText = bundle.getString("tick");
                    this.titleText = bundle.getString("title");
                    this.detailText = bundle.getString("detail");
                    this.unreadCount = bundle.getInt("unread_count");
                    this.phoneNumber = bundle.getString("cn.com.evteria.walisms.phone_number");
                    this.workHandler.sendEmptyMessage(8196);
                } else if ("boot_complete".equals(method)) {
                    // After boot the count comes from the stored conversations rather than the
                    // intent, and nothing is posted when it is 0.
                    this.unreadCount = UnreadMessages.collectUnreadConversations(this, 0, null);
                    if (this.unreadCount >= 1) {
                        cn.com.evteria.walisms.service.NotificationHelper.sendStatusChanged(this, this.unreadCount);
                        this.titleText = getResources().getString(R.string.tip_notify_status, this.unreadCount);
                        this.detailText = getResources().getString(R.string.new_messages);
                        // Example: with 2 unread, the tick reads the new-messages string, then
                        // ';', then the count text for 2.
                        this.tickText = this.detailText + ";" + this.titleText;
                        this.workHandler.sendEmptyMessage(8195);
                    }
                    // Boot handling never schedules the delayed messages below.
                    activateScreen = false;
                } else if ("spam_notify".equalsIgnoreCase(method)) {
                    this.unreadCount = bundle.getInt("unread_count");
                    String status = getResources().getString(R.string.spam_msg_tab);
                    String countTip = getResources().getString(R.string.intercepted_count_tip, this.unreadCount);
                    this.phoneNumber = bundle.getString("cn.com.evteria.walisms.phone_number");
                    this.spamDate = bundle.getLong("cn.com.evteria.walisms.date");
                    this.spamBody = bundle.getString("cn.com.evteria.walisms.sms_body");
                    this.spamMessageId = bundle.getLong("cn.com.evteria.walisms.message_id");
                    this.tickText = status + ":" + countTip;
                    this.detailText = status;
                    this.titleText = countTip;
                    this.workHandler.sendEmptyMessage(8198);
                } else if ("cancel_spam_notify".equalsIgnoreCase(method)) {
                    this.workHandler.sendEmptyMessage(8199);
                } else if ("sms_rejected".equals(method)) {
                    this.smsRejected = bundle.getBoolean("cn.com.evteria.walisms.oot", false);
                    this.workHandler.sendEmptyMessage(8200);
                } else if ("cancel_sms_rejected".equals(method)) {
                    this.workHandler.sendEmptyMessage(8201);
                } else if ("sim_full".equals(method)) {
                    this.workHandler.sendEmptyMessage(8202);
                } else if ("cancel_sim_full".equals(method)) {
                    this.workHandler.sendEmptyMessage(8203);
                } else if ("schedule_sms_send_fail".equals(method)) {
                    this.workHandler.sendEmptyMessage(8204);
                } else if ("cancel_schedule_sms_send_fail".equals(method)) {
                    this.workHandler.sendEmptyMessage(8205);
                } else if ("init_mms_stat".equals(method)) {
                    this.workHandler.sendEmptyMessage(8206);
                    // Returns so the delayed messages below are not scheduled.
                    return;
                }
            }
            // Every other non-null intent reaches here, including one without extras or with an
            // unknown method.
            if (activateScreen) {
                // Pending copies are removed and reposted, so starts close together push the timer
                // back: two starts 2 s apart make 8193 fire 3 s after the second start, 5 s after
                // the first.
                if (this.workHandler.hasMessages(8193)) {
                    this.workHandler.removeMessages(8193);
                }
                this.workHandler.sendEmptyMessageDelayed(8193, 3000);
                if (this.workHandler.hasMessages(8192)) {
                    this.workHandler.removeMessages(8192);
                }
                // Fires 6 s after the start, always 3 s after the 8193 posted by the same start.
                this.workHandler.sendEmptyMessageDelayed(8192, 6000);
            }
        }
    }
    
}
