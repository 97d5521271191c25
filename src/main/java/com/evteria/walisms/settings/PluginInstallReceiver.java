package com.evteria.walisms.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import unnamed.AppUtils;

/**
 * Turns a plugin on once it has been installed while the settings screen is open, as
 * SmsPluginReceiver does for the lists: the GIF plugin's idx and dat assets are copied first.
 */
class PluginInstallReceiver extends BroadcastReceiver {
	final QSettingsActivity activity;

	PluginInstallReceiver(QSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// PACKAGE_ADDED carries "package:<name>" as its data.
		Uri data = intent.getData();
		String packageName = data != null ? data.getSchemeSpecificPart() : null;
		if ("cn.com.evteria.walisms.plugin.gif".equals(packageName)) {
			Context ctx = null;
			try {
				ctx = activity.context.createPackageContext(
						"cn.com.evteria.walisms.plugin.gif", Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (ctx != null) {
				QSettingsActivity.copyAssetToFiles(activity, "idx", "idx", ctx);
				QSettingsActivity.copyAssetToFiles(activity, "dat", "dat", ctx);
				activity.themeManager.putString("show_gif", "true");
			}
		} else if ("cn.com.evteria.walisms.plugin.emoji".equals(packageName)) {
			if (AppUtils.isPackageInstalled(activity.context,
					"cn.com.evteria.walisms.plugin.emoji")) {
				activity.themeManager.putString("iphone_emoji", "true");
			}
		}
	}
}
