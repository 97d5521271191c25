/*
 * Background thread that calls SpamSmsListActivity.markAllRead, then has NotificationHelper cancel
 * the spam notification, and also calls OpenAppReporter.start4 with a null second argument, but
 * only when notifyStatistics was passed as true.
 */
package com.pelritix.firewall.ui;

import android.content.Context;

import cn.com.evteria.walisms.service.NotificationHelper;
import com.evteria.walisms.statistics.OpenAppReporter;

/**
 * 取消黑名单短信提示线程
 */
final class CancelSpamNotifyThread extends Thread {
	final Context context;
	final boolean notifyStatistics;
	
	CancelSpamNotifyThread(final Context context, final boolean notifyStatistics) {
		super();
		this.context = context;
		this.notifyStatistics = notifyStatistics;
	}
	
	@Override
	public void run() {
		super.run();
		SpamSmsListActivity.markAllRead();
		NotificationHelper.sendMethod(context, "cancel_spam_notify");
		
		if (this.notifyStatistics) {
			OpenAppReporter.start4(context, null);
		}
	}
};
