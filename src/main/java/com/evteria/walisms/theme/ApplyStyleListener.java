/*
 * Dialog click handler that stores the activity's chosen style, clears the drawable cache and
 * finishes the activity. It reads style, selectedPackage and needCommit from the shared activity.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

class ApplyStyleListener implements DialogInterface.OnClickListener {
	final ThemeCommonActivity activity;
	
	ApplyStyleListener(ThemeCommonActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		PreferenceStore preferences = PreferenceStore.getInstance(activity.activityContext.getApplicationContext());
		// Any style of 3 or more is saved as "3" with the selected package, which is also loaded
		// at once; a lower style such as 1 is saved as "1".
		if (activity.style >= 3) {
			preferences.putString("theme_package_name", activity.selectedPackage);
			preferences.putString("style", "3");
			ThemeManager.getInstance(activity.activityContext.getApplicationContext()).loadThemePackage(activity.selectedPackage);
		} else {
			preferences.putString("style", "" + activity.style);
		}
		// Without needCommit the values are only put, not saved.
		if (activity.needCommit) {
			preferences.save();
		}
		DrawableCache.getInstance().clear();
		activity.finish();
	}
}
