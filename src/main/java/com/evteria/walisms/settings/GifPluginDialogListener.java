package com.evteria.walisms.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.com.evteria.walisms.R;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;

/**
 * OK of the "plugin missing" dialog on the settings screen: gets the GIF plugin, as the
 * listener of the same name does for the main screen. EmojiPluginDialogListener gets the emoji
 * plugin through the same steps.
 */
class GifPluginDialogListener implements DialogInterface.OnClickListener {
    final QSettingsActivity activity;
    private final String pluginPackage;
    private final int pendingStyle;
    private final android.net.Uri downloadUri;

    GifPluginDialogListener(final QSettingsActivity activity) {
        this(activity, "cn.com.evteria.walisms.plugin.gif", -1, QSettingsActivity.gifPluginUri);
    }

    GifPluginDialogListener(QSettingsActivity activity, String pluginPackage, int pendingStyle,
            android.net.Uri downloadUri) {
        this.activity = activity;
        this.pluginPackage = pluginPackage;
        this.pendingStyle = pendingStyle;
        this.downloadUri = downloadUri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A device matching the model check gets a market search for the plugin. With a market app
        // installed the activity itself handles the market-or-download choice, and pendingStyle
        // (-1 GIF, -2 emoji) tells it which plugin was asked for. Otherwise the plugin is
        // downloaded directly.
        if (DeviceIdLists.isModel2047000("4502003")) {
            AppUtils.openMarketSearch(activity, pluginPackage);
        } else if (activity.hasPluginInstalled) {
            activity.pendingStyle = pendingStyle;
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
            AppUtils.openViewIntent(activity, downloadUri);
        }
    }
}
