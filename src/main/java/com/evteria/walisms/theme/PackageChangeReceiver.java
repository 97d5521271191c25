/*
 * Broadcast receiver that keeps the selected theme's row in step with package changes. If the
 * theme is installed, it records the package's version level for selectedId and refreshes the
 * list; otherwise it clears the selection.
 */
package com.evteria.walisms.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtils;

class PackageChangeReceiver extends BroadcastReceiver {
	final ThemeCommonActivity activity;
	
	PackageChangeReceiver(ThemeCommonActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isThemeInstalled()) {
			int status = AppUtils.getPackageVersionLevel(activity.activityContext,
					activity.selectedPackage, 0);
			activity.updateInstallStatus(activity.selectedId, status);
			activity.refreshList();
		} else {
			activity.resetSelection();
		}
	}
}
