package com.evteria.walisms.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import unnamed.FontManager;

/**
 * Turns the custom font on once the font plugin has been installed while the font settings are
 * open.
 */
class PackageAddedReceiver extends BroadcastReceiver {
	final FontSettingsActivity activity;

	PackageAddedReceiver(FontSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// PACKAGE_ADDED carries "package:<name>" as its data.
		Uri data = intent.getData();
		String packageName = data != null ? data.getSchemeSpecificPart() : null;
		if ("cn.com.evteria.walisms.plugin.font".equals(packageName)) {
			// 0 means the plugin's font was loaded and can be used.
			if (FontManager.getInstance(activity.context).loadCustomFont() == 0) {
				activity.themeManager.putString("font", "true");
			}
		}
	}
}
