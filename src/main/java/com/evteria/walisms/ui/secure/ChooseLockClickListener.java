/*
 * Handles a tap in the lock-type dialog: item 0 opens ChooseLockPattern with request code 528 and
 * item 1 opens ChooseLockPassword with request code 512, so the settings activity can tell the
 * results apart.
 */
package com.evteria.walisms.ui.secure;

import android.content.DialogInterface;
import android.content.Intent;

class ChooseLockClickListener implements DialogInterface.OnClickListener {

    final SecureSettingsActivity activity;

    ChooseLockClickListener(SecureSettingsActivity activity) {
	super();
	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

	// Negative values are dialog buttons rather than list items, so they are ignored and the
	// dialog stays open.
	if (which < 0)
	    return;
	dialog.dismiss();
	switch (which) {
	case 0:
	    Intent pattern_intent = new Intent(activity.context,
		    ChooseLockPattern.class);
	    activity.startActivityForResult(pattern_intent, 528);
	    break;
	case 1:
	    Intent password_intent = new Intent(activity.context,
		    ChooseLockPassword.class);
	    activity.startActivityForResult(password_intent, 512);
	    break;
	}

    }

}
