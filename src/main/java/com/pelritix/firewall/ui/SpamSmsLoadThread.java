/*
 * Scans the SMS inbox newest first on a background thread, runs SmsUtils.parse on each row and
 * applies any returned rule with SmsUtils.apply, counting hits in pendingRefreshes. Progress
 * reaches SpamSmsListHandler as 768 to open the dialog, 770 for each row and 769 at the end.
 */
package com.pelritix.firewall.ui;

import android.database.Cursor;

import unnamed.FirewallRules.FirewallRule;
import android.provider.Telephony;
import unnamed.SmsUtils;

class SpamSmsLoadThread extends Thread {
	final SpamSmsListActivity activity;
	SpamSmsLoadThread(final SpamSmsListActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// 通知要开始加载短信了
		activity.handler.sendEmptyMessage(768);
		
		Cursor cursor = activity.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, "date DESC");
		if (cursor != null) {
			activity.pendingCountA = cursor.getCount();
			
			// 有短信时按总数重新显示进度对话框
			if (activity.pendingCountA > 0) {
				activity.handler.sendEmptyMessage(768);
			}
			
			if (cursor.moveToFirst()) {
				do {
					// 检测该短信是否为垃圾短信
					FirewallRule rule = SmsUtils.parse(activity.themeContext, cursor);
					if (rule != null) {
						SmsUtils.apply(activity.themeContext, cursor, rule);
						activity.pendingRefreshes++;
					}
					activity.handler.sendEmptyMessage(770);
				} while (cursor.moveToNext() && !activity.cancelled);
			}
			
			// 加载结束，通知短信加载结束
			activity.handler.sendEmptyMessage(769);
			cursor.close();
		}
	}
}
