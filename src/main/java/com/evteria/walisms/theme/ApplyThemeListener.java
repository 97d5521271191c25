/*
 * Dialog click handler that always applies the selected theme package: it stores the package name
 * with style "3", loads the package through the theme manager, saves preferences only when
 * needCommit is set, clears the drawable cache and finishes. Unlike ApplyStyleListener it ignores
 * activity.style.
 */
package com.evteria.walisms.theme;

import android.content.DialogInterface;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

class ApplyThemeListener implements DialogInterface.OnClickListener {
	final ThemeCommonActivity activity;
	
	ApplyThemeListener(ThemeCommonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PreferenceStore preferences = PreferenceStore.getInstance(activity.activityContext
				.getApplicationContext());
		preferences.putString("theme_package_name", activity.selectedPackage);
		preferences.putString("style", "3");
		ThemeManager.getInstance(activity.activityContext.getApplicationContext())
				.loadThemePackage(activity.selectedPackage);
		if (activity.needCommit) {
			preferences.save();
		}
		DrawableCache.getInstance().clear();
		activity.finish();
	}
}
