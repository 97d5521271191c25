/*
 * Turns message codes into UI work for ComposeScheduleTaskActivity: a short toast, closing the
 * processing dialog by cancelling or completing it, opening a feedback screen, offering the notify
 * tip dialog, or showing progress. It reads and clears activity fields, so each processing dialog
 * is closed at most once because the field is nulled right after use.
 */
package com.evteria.walisms.schedule;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.feedback.FeedbackDialog;

class ComposeScheduleHandler extends Handler {

	final ComposeScheduleTaskActivity activity;

	ComposeScheduleHandler(ComposeScheduleTaskActivity activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 24637:
			if (activity.context != null) {
				Toast
						.makeText(
								activity.context,
								2131361873,
								Toast.LENGTH_SHORT).show();
			}
			break;
		case 24611:
			if (activity.processingDialog != null) {
				activity.processingDialog.cancelWait();
				activity.processingDialog = null;
			}
			break;
		case 24612:
			// Unlike 24611, this path also calls onProcessingFinished after closing the dialog.
			if (activity.processingDialog != null) {
				activity.processingDialog.complete();
				activity.processingDialog = null;
				activity.onProcessingFinished();
			}
			break;
		case 24624:
			{
				// Built from the static currentActivity's application context, which is why
				// FLAG_ACTIVITY_NEW_TASK is added before starting it.
				Intent intent = new Intent(ComposeScheduleTaskActivity.currentActivity.getApplicationContext(), FeedbackDialog.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("cn.com.evteria.walisms.reason", 16);
				ComposeScheduleTaskActivity.currentActivity.startActivity(intent);
				activity.pendingFeedback = null;
				break;
			}
		case 24634:
			// offer the notify tip once more than one recipient is entered
			activity.skipNotifyTip = activity.preferences.getBoolean("label_notify", false);
			int count = activity.recipients.count();
			// Example: two recipients with label_notify absent (read as false) show the dialog;
			// one recipient, or the preference set to true, shows nothing.
			if (!activity.skipNotifyTip && count >= 2) {
				// Recorded on the activity, which also serves as this dialog's cancel and button
				// listener.
				activity.dialogType = 12292;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(2131362293);
				builder.setCancelable(true);
				builder.setOnCancelListener(activity);
				// Kept on the activity so the check box stays reachable after the dialog is built.
				activity.notifyCheckBox = new CheckBox(activity.context);
				builder
						.setView(BaseActivity
								.createCheckBoxRow(
										activity.context,
										activity
												.getResources()
												.getString(
														2131362306),
										activity.notifyCheckBox,
										activity
												.getResources()
												.getString(
														2131362305)));
				builder.setPositiveButton(2131362304, activity);
				builder.setNegativeButton(2131362303, activity);
				builder.show();
			}
			break;
		case 24643:
			activity.showProgress();
			break;
		default:
			break;
		}
	}
}
