/*
 * Listens for the schedule SMS status broadcast; for that action only, it stores the send-failure
 * notification type on the activity and has the activity's handler act on it through code 24642.
 */
package com.evteria.walisms.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SendStatusReceiver extends BroadcastReceiver {

	final ScheduleTaskListActivity activity;

	SendStatusReceiver(ScheduleTaskListActivity activity) {
		super();
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("cn.com.evteria.walisms.schedule.sms.status".equals(action)) {
			activity.clearNotifyType = "cancel_schedule_sms_send_fail";
			activity.handler.sendEmptyMessage(24642);
		}
	}
}
