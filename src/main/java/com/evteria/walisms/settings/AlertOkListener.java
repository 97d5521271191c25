package com.evteria.walisms.settings;

import android.content.DialogInterface;

/**
 * OK of a feedback message: closes it and lets the user submit again.
 */
class AlertOkListener implements DialogInterface.OnClickListener {
	final FeedbackActivity activity;

	AlertOkListener(FeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.enableSubmitButton();
	}
}
