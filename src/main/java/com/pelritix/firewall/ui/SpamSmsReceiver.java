/*
 * Receiver tied to SpamSmsListActivity: on the spam-received action it marks all spam read,
 * reloads the list cursor and cancels the spam notification, and it ignores any other action.
 */
package com.pelritix.firewall.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.evteria.walisms.service.NotificationHelper;

class SpamSmsReceiver extends BroadcastReceiver {
	final SpamSmsListActivity activity;
	SpamSmsReceiver(final SpamSmsListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// 监听到垃圾短信到达
		if ("cn.com.evteria.walisms.recevied_spam_sms".equals(action)) {
			SpamSmsListActivity.markAllRead();
			activity.reloadCursor();
			
			NotificationHelper.sendMethod(activity.themeContext, "cancel_spam_notify");
		}
	}
}
