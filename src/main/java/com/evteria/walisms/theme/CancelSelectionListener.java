/*
 * Dialog click handler that undoes a tentative style choice by restoring previousStyle and marking
 * it unset with -1, then cancels the dialog.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;

class CancelSelectionListener implements DialogInterface.OnClickListener {
	final ThemeCommonActivity activity;
	
	CancelSelectionListener(ThemeCommonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.style = activity.previousStyle;
		activity.previousStyle = -1;
		dialog.cancel();
		// A deferred refresh runs only if one is pending and the adapter exists, and the flag is
		// cleared so it runs once.
		if (activity.pendingRefresh && activity.adapter != null) {
			activity.adapter.notifyDataSetChanged();
			activity.pendingRefresh = false;
		}
	}
}
