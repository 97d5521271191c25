/*
 * Dialog click handler that passes the package and style name captured at construction to the
 * activity's applyTheme, whichever button was pressed.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;

class ConfirmActionListener implements DialogInterface.OnClickListener {
	final ThemeCommonActivity activity;
	final String packageName;
	final String styleName;
	
	ConfirmActionListener(ThemeCommonActivity activity, String packageName, String styleName) {
		this.activity = activity;
		this.packageName = packageName;
		this.styleName = styleName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.applyTheme(packageName, styleName);
	}
}
