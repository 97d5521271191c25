package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.com.evteria.walisms.R;

/**
 * Shows on the feedback screen what the submit and UID threads report.
 */
class FeedbackHandler extends Handler {
	/** No network: offer the wireless settings. */
	static final int MSG_NO_NETWORK = 24628;
	/** The UID has been stored: the feedback can be sent. */
	static final int MSG_UID_READY = 24629;
	/** Registering or sending failed. */
	static final int MSG_FAILED = 24630;
	/** The server took the feedback. */
	static final int MSG_SENT = 24631;
	/** A request to the server has started. */
	static final int MSG_BUSY = 24632;

	final FeedbackActivity activity;

	FeedbackHandler(FeedbackActivity activity) {
		super();
		this.activity = activity;
	}

	private void dismissProgress() {
		activity.busy = false;
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_NO_NETWORK: {
			// The activity gets both buttons and the cancel: any of them enables Submit again, and
			// the positive one opens the wireless settings.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.no_network_title);
			builder.setMessage(R.string.no_network_message);
			builder.setCancelable(true);
			builder.setOnCancelListener(activity);
			builder.setPositiveButton(R.string.no_network_settings, activity);
			builder.setNegativeButton(android.R.string.cancel, activity);
			builder.show();
			break;
		}
		case MSG_BUSY:
			activity.busy = true;
			if (activity.progressDialog == null) {
				activity.progressDialog = ProgressDialog.show(activity, null,
						activity.getString(R.string.sending));
			}
			break;
		case MSG_UID_READY:
			activity.startSubmitThread();
			break;
		case MSG_FAILED:
			dismissProgress();
			activity.enableSubmitButton();
			activity.showMessage(activity.getString(R.string.feedback_failed));
			break;
		case MSG_SENT:
			dismissProgress();
			Toast.makeText(activity, R.string.feedback_sent, Toast.LENGTH_LONG).show();
			activity.finish();
			break;
		default:
			break;
		}
	}
}
