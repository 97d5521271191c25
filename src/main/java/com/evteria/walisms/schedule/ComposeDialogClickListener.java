/*
 * Dialog button handler that saves the activity's built-up text as resultText, drops the builder
 * and finishes the activity.
 */
package com.evteria.walisms.schedule;

import android.content.DialogInterface;

class ComposeDialogClickListener implements DialogInterface.OnClickListener {

	final ComposeScheduleTaskActivity activity;

	ComposeDialogClickListener(ComposeScheduleTaskActivity activity) {
		super();
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.resultText = activity.textBuilder.toString();
		activity.textBuilder = null;
		activity.finish();
	}
}
