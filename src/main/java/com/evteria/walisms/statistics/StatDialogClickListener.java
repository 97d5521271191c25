/*
 * Forwards a dialog click from any button to the activity's onDialogConfirmed.
 */
package com.evteria.walisms.statistics;

import android.content.DialogInterface;

class StatDialogClickListener implements DialogInterface.OnClickListener {
	final MmsSmsStatActivity activity;

	StatDialogClickListener(MmsSmsStatActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		activity.onDialogConfirmed();
	}
}
