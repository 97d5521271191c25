/*
 * Dialog click handler that cancels the dialog and, if a refresh is pending and the adapter
 * exists, notifies the adapter once and clears pendingRefresh. Unlike CancelSelectionListener it
 * leaves the style untouched.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;

class RefreshOnClickListener implements DialogInterface.OnClickListener {
	final ThemeCommonActivity activity;

	RefreshOnClickListener(ThemeCommonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		if (activity.pendingRefresh && activity.adapter != null) {
			activity.adapter.notifyDataSetChanged();
			activity.pendingRefresh = false;
		}
	}
}
