package com.pelritix.firewall.ui;

import android.database.Cursor;

import unnamed.FirewallRules.FirewallRule;
import unnamed.SmsStore.Sms.SmsUriHolder;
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
		
		// Newest first. A cancel stops the loop early, but 769 and close still run.
		Cursor cursor = activity.getContentResolver().query(SmsUriHolder.CONTENT_URI, null, null, null, "date DESC");
		if (cursor != null) {
			activity.totalCount = cursor.getCount();
			
			// 有短信时按总数重新显示进度对话框
			if (activity.totalCount > 0) {
				activity.handler.sendEmptyMessage(768);
			}
			
			// 770 is sent for every row, spam or not, so progress reaches totalCount.
			if (cursor.moveToFirst()) {
				do {
					// 检测该短信是否为垃圾短信
					FirewallRule rule = SmsUtils.readRule(activity.context, cursor);
					if (rule != null) {
						SmsUtils.fillRule(activity.context, cursor, rule);
						activity.spamCount++;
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
