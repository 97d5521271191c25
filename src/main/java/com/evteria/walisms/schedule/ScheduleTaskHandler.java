/*
 * Turns message codes into work for ScheduleTaskListActivity: reporting an app open, reloading the
 * task list and closing the progress dialog, showing a cancelable progress dialog, switching
 * between the list and the empty view by task count, and posting a notification action chosen by
 * SendStatusReceiver. Codes 24578 and 24576 form a pair, because the second dismisses and clears
 * the dialog the first creates.
 */
package com.evteria.walisms.schedule;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.com.evteria.walisms.service.NotificationHelper;
import com.evteria.walisms.statistics.OpenAppReporter;

class ScheduleTaskHandler extends Handler {

	final ScheduleTaskListActivity activity;

	ScheduleTaskHandler(ScheduleTaskListActivity activity) {
		super();
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 20488:
			OpenAppReporter.start4(activity,null);
			break;
		case 24576:
			// The refresh flag is cleared before reloadCursor runs.
			activity.needsRefresh = false;
			activity.reloadCursor();
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			break;
		case 24578:
			activity.progressDialog = ProgressDialog.show(
					activity.context,
					"",
					activity.getString(2131361863));
			activity.progressDialog.setCancelable(true);
			break;
		case 24610:
			// arg1 is the number of tasks: show the list or the empty view
			if (msg.arg1 > 0) {
				if (activity.emptyView.getVisibility() != View.GONE) {
					activity.emptyView.setVisibility(View.GONE);
				}
				if (activity.listView.getVisibility() != View.VISIBLE) {
					activity.listView.setVisibility(View.VISIBLE);
				}
			} else {
				if (activity.listView.getVisibility() != View.GONE) {
					activity.listView.setVisibility(View.GONE);
				}
				if (activity.emptyView.getVisibility() != View.VISIBLE) {
					activity.emptyView.setVisibility(View.VISIBLE);
				}
			}
			break;
		case 24642:
			// SendStatusReceiver sets clearNotifyType just before it sends this code.
			if (activity.clearNotifyType != null) {
				NotificationHelper.sendMethod(activity,
						activity.clearNotifyType);
			}
			break;
		default:
			break;
		}
	}
}
