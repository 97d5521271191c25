package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.com.evteria.walisms.R;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;

/**
 * OK of the "plugin missing" dialog on the settings screen: gets the GIF plugin, as the
 * listener of the same name does for the main screen.
 */
class GifPluginDialogListener implements DialogInterface.OnClickListener {
    final QSettingsActivity activity;

    GifPluginDialogListener(final QSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A device matching the model check gets a market search for the plugin. With a market app
        // installed the activity itself handles the market-or-download choice, and pendingStyle
        // -1 tells it the GIF plugin was asked for. Otherwise the plugin is downloaded directly.
        if (DeviceIdLists.isModel2047000("4502003")) {
            AppUtils.openMarketSearch(activity, "cn.com.evteria.walisms.plugin.gif");
        } else if (activity.hasPluginInstalled) {
            activity.pendingStyle = -1;
            activity.pendingChoice = 0;
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.secure_mode_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true);
            alertBuilder.setSingleChoiceItems(R.array.secure_mode_dialog_entries,
                    activity.pendingChoice, activity);
            alertBuilder.setPositiveButton(R.string.btn_confirm, activity);
            alertBuilder.setNegativeButton(R.string.btn_cancel, null);
            alertBuilder.show();
        } else {
            AppUtils.openViewIntent(activity, QSettingsActivity.gifPluginUri);
        }
    }
}
