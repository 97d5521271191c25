/*
 * Runs on the activity's UI thread and shows or hides its loading dialog for the codes sent by
 * LoadUrlThread (1001) and RecommendChromeClient (1002).
 */
package com.evteria.walisms.recommend;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {

	final ActComMore activity;

	ProgressHandler(ActComMore activity) {
		super();
		this.activity = activity;
	}

	/**
	 * 1001 shows the loading dialog, 1002 and 1003 hide it.
	 */
	public void handleMessage(Message msg) {
		if (msg.what == 1003) {
			activity.progressDialog.hide();
		} else if (msg.what == 1001) {
			activity.progressDialog.show();
		} else if (msg.what == 1002) {
			activity.progressDialog.hide();
		}
	}
}
