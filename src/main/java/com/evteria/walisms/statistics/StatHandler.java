package com.evteria.walisms.statistics;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class StatHandler extends Handler {
	final MmsSmsStatActivity activity;

	/**
	 * The no-arg Handler constructor binds to the Looper of the creating thread, so messages sent
	 * from loader threads are handled there.
	 */
	StatHandler(MmsSmsStatActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 20489:
			activity.onRefreshRequested();
			break;
		case 24653: {
			int toltl_Sent_Sms = msg.arg2;
			activity.sentStatView.setLine2Text(activity.getString(2131362399, toltl_Sent_Sms));
			activity.sentCount = msg.arg1;
			activity.sentStatView.setLine1Text(activity.getString(2131362398, activity.sentCount));
			
			if (activity.sentLimit > 0) {
				activity.sentStatView.setDividersVisible(true);
				activity.sentStatusView.setVisibility(View.VISIBLE);
				int diff = activity.sentLimit - activity.sentCount;
				activity.sentStatView.setLine3Text(activity.getString(2131362400, diff >= 0 ? diff : 0));
				// Reached or over the limit.
				if (diff <= 0) {
					activity.sentStatusView.setTextResId(2131362397);
					activity.sentStatusView.setIconDrawable(activity.iconLoader.getDrawable(activity.getApplicationContext(), 2130837819));
				} else if ((100.0f * diff / activity.sentLimit) < 20.0f) {
					activity.sentStatusView.setTextResId(2131362396);
					activity.sentStatusView.setIconDrawable(activity.iconLoader.getDrawable(activity.getApplicationContext(), 2130837817));
				} else {
					activity.sentStatusView.setTextResId(2131362395);
					activity.sentStatusView.setIconDrawable(activity.iconLoader.getDrawable(activity.getApplicationContext(), 2130837818));
				}
			} else {
				activity.sentStatView.setDividersVisible(false);
				activity.sentStatusView.setVisibility(View.GONE);
			}
		}
			break;
		case 24654: {
			int toltl_received_sms = msg.arg2;
			activity.receivedStatView.setLine2Text(activity.getString(2131362399, toltl_received_sms));
			activity.receivedCount = msg.arg1;
			activity.receivedStatView.setLine1Text(activity.getString(2131362398, activity.receivedCount));
			if (activity.receivedLimit > 0) {
				activity.receivedStatView.setDividersVisible(true);
				activity.receivedStatusView.setVisibility(View.VISIBLE);
				// Same bands as the sent case: e.g. limit 50, count 45 gives 10% and the middle
				// band.
				int diff = activity.receivedLimit - activity.receivedCount;
				activity.receivedStatView.setLine3Text(activity.getString(2131362400, diff >= 0 ? diff : 0));
				if (diff <= 0) {
					activity.receivedStatusView.setTextResId(2131362403);
					activity.receivedStatusView.setIconDrawable(activity.iconLoader.getDrawable(activity.getApplicationContext(), 2130837819));
				} else if ((100.0f * diff / activity.receivedLimit) < 20.0f) {
					activity.receivedStatusView.setTextResId(2131362402);
					activity.receivedStatusView.setIconDrawable(activity.iconLoader.getDrawable(activity.getApplicationContext(), 2130837817));
				} else {
					activity.receivedStatusView.setIconDrawable(activity.iconLoader.getDrawable(activity.getApplicationContext(), 2130837818));
					activity.receivedStatusView.setTextResId(2131362401);
				}
			} else {
				activity.receivedStatView.setDividersVisible(false);
				activity.receivedStatusView.setVisibility(View.GONE);
			}
		}
			break;
		default:
			break;
		}	
	}
}
