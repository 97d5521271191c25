/*
 * Dialog click handler that finishes the ClassZeroActivity it was built with, whatever button was
 * pressed.
 */
package com.evteria.walisms.ui;

import android.content.DialogInterface;

class ClassZeroListener implements DialogInterface.OnClickListener {
	ClassZeroListener(ClassZeroActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		activity.finish();
	}

	final ClassZeroActivity activity;
}
