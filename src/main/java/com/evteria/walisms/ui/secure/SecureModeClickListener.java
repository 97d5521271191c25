/*
 * Handles a tap in the secure-mode dialog: item 0 stores secure_mode as 0 and reapplies the theme,
 * while items 1 and 2 open the pattern or password chooser with request codes 528 and 512.
 */
package com.evteria.walisms.ui.secure;

import android.content.DialogInterface;
import android.content.Intent;

class SecureModeClickListener implements DialogInterface.OnClickListener {

    final SecureSettingsActivity activity;

    SecureModeClickListener(SecureSettingsActivity activity) {
	super();
	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	// Negative values are dialog buttons rather than items, so they are ignored.
	if (which < 0) {
	    return;
	}

	dialog.dismiss();
	switch (which) {
	case 0:
	    // Only item 0 writes secure_mode in this listener.
	    activity.themeManager.putString("secure_mode", String.valueOf(0));
	    activity.applyTheme();
	    break;
	case 1:
	    Intent pattern_intent = new Intent(activity.context,
		    ChooseLockPattern.class);
	    activity.startActivityForResult(pattern_intent, 528);
	    break;
	case 2:
	    Intent password_intent = new Intent(activity.context,
		    ChooseLockPassword.class);
	    activity.startActivityForResult(password_intent, 512);
	    break;
	}
    }

}
