/*
 * Maps the service's message codes 8192 through 8208 to actions. These start background,
 * account-check, sync and refresh work, pass message data on for insertion or recording, and show
 * or cancel notifications. Notifications come in show/cancel pairs that share a fixed notification
 * id and a handle field on the service: normalNotice for 8195, 8196 and 8194, tickNotice for 8198
 * and 8199, rejectedNotice for 8200 and 8201, spamNotice for 8202 and 8203, and simFullNotice for
 * 8204 and 8205. The show cases read the texts, unreadCount and phoneNumber that the service set
 * beforehand. Only 8194 and 8199 also clear the texts and reset unreadCount to -1. handleMessage
 * returns true for every code, including unknown ones.
 */
package cn.com.evteria.walisms.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import cn.com.evteria.walisms.R;
import cn.com.evteria.walisms.SmsActivity;
import cn.com.evteria.walisms.SmsConversationActivity;

import com.pelritix.firewall.ui.SpamSmsActivity;
import com.pelritix.firewall.ui.SpamSmsListActivity;
import com.evteria.walisms.schedule.ScheduleTaskListActivity;

import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.NotificationHelper;
import android.provider.Telephony;

class ServiceMessageHandler implements Handler.Callback {
    final WaliSmsService service;

    ServiceMessageHandler(WaliSmsService service2) {
        this.service = service2;
    }

    public boolean handleMessage(Message message) {
        Intent intent;
        Intent intent2;
        Intent intent3;
        switch (message.what) {
            case 8192:
                // The background task starts only while booted is false. UpdateCheckThread2 holds
                // booted true during an upgrade check, so 8192 does nothing while a check runs.
                if (!this.service.booted) {
                    this.service.startBackgroundTask();
                    break;
                }
                break;
            case 8193:
                this.service.startAccountCheck();
                break;
            case 8194:
                // When a handle is held, the notification is cancelled through it and the shared
                // texts and count are reset. With no handle, the fixed id 138001380 that 8195 and
                // 8196 use is cancelled directly.
                if (this.service.normalNotice != null) {
                    this.service.smsNotifier.cancel(this.service.normalNotice);
                    this.service.tickText = null;
                    this.service.titleText = null;
                    this.service.detailText = null;
                    this.service.normalNotice = null;
                    this.service.unreadCount = -1;
                    break;
                } else {
                    NotificationHelper.cancel(WaliSmsService.instance, 138001380);
                    break;
                }
            case 8195:
                // The conversation screen opens only when there is exactly one unread message from
                // a non-blank number. Any other count, including the -1 reset value, opens the
                // message list.
                if (1 != this.service.unreadCount || this.service.phoneNumber == null || this.service.phoneNumber.trim().length() <= 0) {
                    intent = new Intent(WaliSmsService.instance, SmsActivity.class);
                } else {
                    intent = new Intent(WaliSmsService.instance, SmsConversationActivity.class);
                    ContactInfo2 contactInfo = ContactCache2.getInstance(WaliSmsService.instance).lookupArea(this.service.phoneNumber);
                    // getOrCreateThreadId returns the thread for this number and creates one if
                    // none exists yet.
                    intent.putExtra("cn.com.evteria.walisms..Thread_ID", Telephony.Threads.getOrCreateThreadId(WaliSmsService.instance, this.service.phoneNumber));
                    String name = null;
                    if (contactInfo != null) {
                        name = contactInfo.name;
                        intent.putExtra("cn.com.evteria.walisms.Person_ID", contactInfo.personId);
                        if (contactInfo.area != null && contactInfo.area.trim().length() > 0) {
                            intent.putExtra("cn.com.evteria.walisms.area", contactInfo.area);
                        }
                    }
                    // The name falls back to the number when there is no contact, and a blank
                    // contact name such as "  " is also replaced by it. Because the number was
                    // already checked to be non-blank, the contact_name extra is never blank here.
                    if (name == null) {
                        name = this.service.phoneNumber;
                    }
                    if (name != null && name.trim().length() > 0) {
                        intent.putExtra("cn.com.evteria.walisms.contact_name", name);
                    } else {
                        intent.putExtra("cn.com.evteria.walisms.contact_name", this.service.phoneNumber);
                    }
                    intent.putExtra("cn.com.evteria.walisms.phone_number", this.service.phoneNumber);
                    intent.putExtra("cn.com.evteria.walisms.internal", false);
                }
                // 268435456 is FLAG_ACTIVITY_NEW_TASK and 536870912 is FLAG_ACTIVITY_SINGLE_TOP,
                // so an instance already on top is reused instead of stacked. Calling setFlags on
                // a fresh intent has the same effect as addFlags in 8196.
                intent.setFlags(268435456);
                intent.addFlags(536870912);
                // The handle field and id are the same as in 8196. The only difference in this
                // call is the false argument where 8196 passes true.
                this.service.normalNotice = this.service.smsNotifier.show(R.drawable.big_i, intent, this.service.tickText, this.service.titleText, this.service.detailText, 138001380, false, this.service.unreadCount);
                break;
            case 8196:
                if (1 != this.service.unreadCount || this.service.phoneNumber == null || this.service.phoneNumber.trim().length() <= 0) {
                    intent2 = new Intent(WaliSmsService.instance, SmsActivity.class);
                } else {
                    Intent intent4 = new Intent(WaliSmsService.instance, SmsConversationActivity.class);
                    ContactInfo2 contactInfo2 = ContactCache2.getInstance(WaliSmsService.instance).lookupArea(this.service.phoneNumber);
                    intent4.putExtra("cn.com.evteria.walisms..Thread_ID", Telephony.Threads.getOrCreateThreadId(WaliSmsService.instance, this.service.phoneNumber));
                    String name2 = null;
                    if (contactInfo2 != null) {
                        name2 = contactInfo2.name;
                        intent4.putExtra("cn.com.evteria.walisms.Person_ID", contactInfo2.personId);
                        if (contactInfo2.area != null && contactInfo2.area.trim().length() > 0) {
                            intent4.putExtra("cn.com.evteria.walisms.area", contactInfo2.area);
                        }
                    }
                    if (name2 == null) {
                        name2 = this.service.phoneNumber;
                    }
                    if (name2 != null && name2.trim().length() > 0) {
                        intent4.putExtra("cn.com.evteria.walisms.contact_name", name2);
                    } else {
                        intent4.putExtra("cn.com.evteria.walisms.contact_name", this.service.phoneNumber);
                    }
                    intent4.putExtra("cn.com.evteria.walisms.phone_number", this.service.phoneNumber);
                    intent4.putExtra("cn.com.evteria.walisms.internal", false);
                    intent2 = intent4;
                }
                intent2.addFlags(268435456);
                intent2.addFlags(536870912);
                // The intent is built exactly as in 8195. Only the boolean passed to show differs.
                this.service.normalNotice = this.service.smsNotifier.show(R.drawable.big_i, intent2, this.service.tickText, this.service.titleText, this.service.detailText, 138001380, true, this.service.unreadCount);
                break;
            case 8197:
                this.service.startSyncThread();
                break;
            case 8198:
                // Unlike the normal notification, a non-null but blank number still selects the
                // single-message spam screen here.
                if (1 != this.service.unreadCount || this.service.phoneNumber == null) {
                    intent3 = new Intent(WaliSmsService.instance, SpamSmsListActivity.class);
                } else {
                    intent3 = new Intent(WaliSmsService.instance, SpamSmsActivity.class);
                    intent3.putExtra("cn.com.evteria.walisms.phone_number", this.service.phoneNumber);
                    intent3.putExtra("cn.com.evteria.walisms.date", this.service.spamDate);
                    intent3.putExtra("cn.com.evteria.walisms.sms_body", this.service.spamBody);
                    ContactInfo2 contactInfo3 = ContactCache2.getInstance(WaliSmsService.instance).lookupArea(this.service.phoneNumber);
                    if (contactInfo3 != null) {
                        intent3.putExtra("cn.com.evteria.walisms.contact_name", contactInfo3.name);
                        intent3.putExtra("cn.com.evteria.walisms.area", contactInfo3.area);
                    }
                    intent3.putExtra("cn.com.evteria.walisms.message_id", this.service.spamMessageId);
                }
                // Every spam intent carries clear_notify set to true. 131072 is
                // FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing instance forward
                // instead of creating another.
                intent3.putExtra("cn.com.evteria.walisms.clear_notify", true);
                intent3.setFlags(268435456);
                intent3.addFlags(131072);
                // This show overload takes no boolean or count. Its handle goes to tickNotice,
                // which 8199 cancels.
                this.service.tickNotice = this.service.smsNotifier.show(R.drawable.rubbish_notify, intent3, this.service.tickText, this.service.titleText, this.service.detailText, 138001390);
                break;
            case 8199:
                // This mirrors 8194, but for the spam notification id 138001390.
                if (this.service.tickNotice != null) {
                    this.service.smsNotifier.cancel(this.service.tickNotice);
                    this.service.tickText = null;
                    this.service.titleText = null;
                    this.service.detailText = null;
                    this.service.tickNotice = null;
                    this.service.unreadCount = -1;
                    break;
                } else {
                    NotificationHelper.cancel(WaliSmsService.instance, 138001390);
                    break;
                }
            case 8200:
                String rejectedTitle;
                String rejectedText;
                Intent intent5 = new Intent(WaliSmsService.instance, SmsActivity.class);
                intent5.addFlags(268435456);
                intent5.addFlags(536870912);
                intent5.putExtra("cn.com.evteria.walisms.clear_notify_type", "cancel_sms_rejected");
                // smsRejected picks one of two resource string pairs, and the ticker joins them as
                // "title:text".
                if (this.service.smsRejected) {
                    rejectedTitle = WaliSmsService.instance.getResources().getString(2131362223);
                    rejectedText = WaliSmsService.instance.getResources().getString(2131362224);
                } else {
                    rejectedTitle = WaliSmsService.instance.getResources().getString(2131362225);
                    rejectedText = WaliSmsService.instance.getResources().getString(2131362226);
                }
                // The count is passed as -1, and the id 138001400 is the one that 8201 cancels.
                this.service.rejectedNotice = this.service.smsNotifier.show(R.drawable.big_i, intent5, String.valueOf(rejectedTitle) + ":" + rejectedText, rejectedText, rejectedTitle, 138001400, true, -1);
                break;
            case 8201:
                if (this.service.rejectedNotice != null) {
                    this.service.smsNotifier.cancel(this.service.rejectedNotice);
                    this.service.rejectedNotice = null;
                    break;
                } else {
                    NotificationHelper.cancel(WaliSmsService.instance, 138001400);
                    break;
                }
            case 8202:
                Intent intent6 = new Intent(WaliSmsService.instance, SmsActivity.class);
                intent6.addFlags(268435456);
                intent6.addFlags(536870912);
                intent6.putExtra("cn.com.evteria.walisms.clear_notify_type", "cancel_sim_full");
                String title = WaliSmsService.instance.getResources().getString(R.string.text_mms_reject_content_sim_text1);
                String text = WaliSmsService.instance.getResources().getString(R.string.text_mms_reject_content_sim_text2);
                // The handle is stored in spamNotice, which 8203 cancels either through it or by
                // id 138001500.
                this.service.spamNotice = this.service.smsNotifier.show(R.drawable.big_i, intent6, String.valueOf(title) + ":" + text, text, title, 138001500, true, -1);
                break;
            case 8203:
                if (this.service.spamNotice != null) {
                    this.service.smsNotifier.cancel(this.service.spamNotice);
                    this.service.spamNotice = null;
                    break;
                } else {
                    NotificationHelper.cancel(WaliSmsService.instance, 138001500);
                    break;
                }
            case 8204:
                Intent intent7 = new Intent(WaliSmsService.instance, ScheduleTaskListActivity.class);
                intent7.addFlags(268435456);
                intent7.addFlags(536870912);
                intent7.putExtra("cn.com.evteria.walisms.clear_notify_type", "cancel_schedule_sms_send_fail");
                String title2 = WaliSmsService.instance.getResources().getString(R.string.title_tip);
                String text2 = WaliSmsService.instance.getResources().getString(R.string.title_send_schedule_sms_fail);
                // The handle for this schedule-failure notice is stored in simFullNotice, and 8205
                // cancels it or falls back to id 138001410.
                this.service.simFullNotice = this.service.smsNotifier.show(R.drawable.schedule_warnning_icon, intent7, String.valueOf(title2) + ":" + text2, text2, title2, 138001410, true, -1);
                break;
            case 8205:
                if (this.service.simFullNotice != null) {
                    this.service.smsNotifier.cancel(this.service.simFullNotice);
                    this.service.simFullNotice = null;
                    break;
                } else {
                    NotificationHelper.cancel(WaliSmsService.instance, 138001410);
                    break;
                }
            case 8206:
                // The refresh thread starts only on the change from inactive to active. Because
                // active is set first, later 8206 messages are ignored while it stays true.
                if (!this.service.active) {
                    this.service.active = true;
                    this.service.startRefreshThread();
                    break;
                }
                break;
            case 8207:
                // The message's data bundle is handed to the service unchanged, and 8208 does the
                // same with recordMmsIfAbsent.
                this.service.insertMessage(message.getData());
                break;
            case 8208:
                this.service.recordMmsIfAbsent(message.getData());
                break;
        }
        return true;
    }
}
