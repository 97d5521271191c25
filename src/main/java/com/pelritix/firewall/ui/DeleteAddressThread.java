/*
 * Background thread that deletes every message SmsDao returns for one address. It sends 20480
 * before the work and 20481 after it to SpamSmsListActivity's handler, which shows a progress
 * dialog, then reloads the list and dismisses the dialog.
 */
package com.pelritix.firewall.ui;

import android.database.Cursor;
import android.database.DatabaseUtils;

import unnamed.SmsDao;

class DeleteAddressThread extends Thread {
	final SpamSmsListActivity activity;
	final String address;
	
	DeleteAddressThread(final SpamSmsListActivity activity, final String address) {
		super();
		this.activity = activity;
		this.address = address;
	}
	
	@Override
	public void run() {
		super.run();
		if (activity.handler != null) {
			activity.handler.sendEmptyMessage(20480);
		}
		// The address is quoted by sqlEscapeString, and each returned id is deleted singly, newest
		// first.
		Cursor cursor = SmsDao.query(new String[]{"_id"}, "address=" + (address == null ? null : DatabaseUtils.sqlEscapeString(address)), null, null, null, "date DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					SmsDao.deleteMessage(cursor.getInt(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		if (activity.handler != null) {
			activity.handler.sendEmptyMessage(20481);
		}
	}
}
