/*
 * Background thread that counts type 0 rows in the stat provider since the billing day of the
 * month. It posts message 24653 to the activity's handler with that count in arg1 and
 * activity.countTotal's result in arg2.
 */
package com.evteria.walisms.statistics;

import android.database.Cursor;
import android.os.Message;

import cn.com.evteria.walisms.provider.ProviderContracts;
import unnamed.DateUtils;

class SentStatLoader extends Thread {

	final MmsSmsStatActivity activity;

	SentStatLoader(MmsSmsStatActivity activity) {
		super();
		this.activity = activity;
	}

		@Override
		public void run() {			
			super.run();
			StringBuilder sb = null;
			Cursor c = null;
			Message msg = null;
			try {
				long millis = DateUtils.getMillisOfDayInMonth(activity.billingDay);
				sb = new StringBuilder(128);
				sb.append("date").append(" >= ").append(millis);
				sb.append(" and ").append("type").append('=').append(
						0);
				c = activity.resolver.query(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, activity.projection, sb
						.toString(), null, null);
				// A null or empty cursor leaves msg null, and it is then built below with arg1 0.
				if ((null != c) && (c.moveToNext())) {
					int sms = c.getInt(0);
					msg = activity.handler.obtainMessage(24653);
					msg.arg1 = sms;
				}
				if (null != c) {
					c.close();
					c = null;
				}
				// The builder is cleared so countTotal gets an empty one to reuse.
				sb.delete(0, sb.length());
				if(null == msg)
				{
					msg = activity.handler.obtainMessage(24653);
					msg.arg1 = 0;
				}
				msg.arg2 = activity.countTotal(0, sb);
				activity.handler.sendMessage(msg);
			} catch (Exception ex) {
				// Failures are ignored; the cursor is still closed below.
			} finally {
				// Covers only an exception thrown before the cursor was closed above.
				if (null != c) {
					c.close();
				}
			}
		}
}
