/*
 * Reacts to a broadcast whose data names a package: for the gif plugin it opens that package's
 * context, copies its "idx" and "dat" assets through the activity, then sets "show_gif"; for the
 * emoji plugin it sets "iphone_emoji" once the package is reported installed. Both branches write
 * to the activity's shared prefs.
 */
package com.evteria.walisms.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evteria.walisms.settings.QSettingsActivity;

import unnamed.AppUtils;

class SmsPluginReceiver extends BroadcastReceiver {
	final SmsListBaseActivity activity;

	SmsPluginReceiver(SmsListBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The package name of the intent's data ("package:<name>") is compared with the plugin package names.
		String action = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
		// Calling equals on the constant keeps a null action, from an intent without data, falling
		// through both branches.
		if ("cn.com.evteria.walisms.plugin.gif".equals(action)) {
			Context ctx = null;
			try {
				ctx = activity.themeContext.createPackageContext(
						"cn.com.evteria.walisms.plugin.gif", Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
			}
			// A missing plugin package leaves ctx null, so nothing is copied and the preference
			// stays unchanged.
			if (ctx != null) {
				QSettingsActivity.copyAssetToFiles(activity, "idx", "idx", ctx);
				QSettingsActivity.copyAssetToFiles(activity, "dat", "dat", ctx);
				activity.prefs.putString("show_gif", "true");
			}
		} else if ("cn.com.evteria.walisms.plugin.emoji".equals(action)) {
			if (AppUtils.isPackageInstalled(activity.themeContext,
					"cn.com.evteria.walisms.plugin.emoji")) {
				activity.prefs.putString("iphone_emoji", "true");
			}
		}
	}
}
