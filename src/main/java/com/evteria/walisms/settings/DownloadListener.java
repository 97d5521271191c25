package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.com.evteria.walisms.R;

/**
 * OK of the "font plugin missing" dialog. With a market app installed the screen offers market
 * or direct download (pendingStyle -1 routes that choice to FontSettingsActivity.onClick);
 * otherwise the plugin is downloaded directly.
 */
class DownloadListener implements DialogInterface.OnClickListener {
	final FontSettingsActivity activity;

	DownloadListener(FontSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (activity.fontSupported) {
			activity.pendingStyle = -1;
			activity.pendingChoice = 0;
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
					.setTitle(R.string.secure_mode_dialog_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(true);
			alertBuilder.setSingleChoiceItems(R.array.secure_mode_dialog_entries,
					activity.pendingChoice, activity);
			alertBuilder.setPositiveButton(R.string.btn_confirm, activity);
			alertBuilder.setNegativeButton(R.string.btn_cancel, null);
			alertBuilder.show();
		} else {
			activity.openPluginDownload();
		}
	}
}
