/*
 * Handles progress for SpamSmsActivity's deletion work: 20480 shows a non-cancelable progress
 * dialog, and 20481 closes any open one, then finishes the activity with RESULT_OK.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class SpamSmsHandler extends Handler {
	final SpamSmsActivity activity;
	SpamSmsHandler(final SpamSmsActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 20480:
			activity.progressDialog = ProgressDialog.show(activity, "", activity.getString(2131362193));
			activity.progressDialog.setCancelable(false);
			break;
		// The null check lets 20481 finish the activity even when no dialog was shown.
		case 20481:
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			break;
		default:
			break;
		}
	}
}
