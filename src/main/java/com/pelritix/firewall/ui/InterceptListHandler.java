/*
 * Applies the progress messages posted by InterceptListThread to InterceptListActivity on this
 * handler's looper thread. The first message shows a non-cancelable progress dialog; the second
 * dismisses it, resets the activity's mode to 0, refreshes the mode UI and reloads the list.
 */
package com.pelritix.firewall.ui;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

class InterceptListHandler extends Handler
{
	final InterceptListActivity activity;
	
	InterceptListHandler(InterceptListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message message)
	{
		super.handleMessage(message);
		
		switch (message.what) {
		case InterceptListThread.MSG_SHOW_PROGRESS:
			activity.progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(2131361863));
			activity.progressDialog.setCancelable(false);
			break;
		case InterceptListThread.MSG_DISMISS_PROGRESS:
			// The null check lets a dismiss arrive without a matching show and still reset the
			// mode and reload.
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			activity.mode = 0;
			activity.updateModeUi();
			activity.reloadCursor();
			break;
		}
	}
}
