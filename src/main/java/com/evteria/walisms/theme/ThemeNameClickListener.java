/*
 * Dialog click handler that hands the string captured at construction to the activity's openUrl,
 * whichever button was pressed.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;

class ThemeNameClickListener implements DialogInterface.OnClickListener {
	final ThemeCommonActivity activity;
	final String themeName;
	
	ThemeNameClickListener(ThemeCommonActivity activity, String themeName) {
		this.activity = activity;
		this.themeName = themeName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.openUrl(themeName);
	}
}
