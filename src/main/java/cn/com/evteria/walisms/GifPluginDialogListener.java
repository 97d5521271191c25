package cn.com.evteria.walisms;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evteria.walisms.settings.QSettingsActivity;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;

class GifPluginDialogListener implements DialogInterface.OnClickListener {
    final SmsActivity activity;

    GifPluginDialogListener(final SmsActivity activity) {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A device matching the model check gets a market search for the plugin. With a market app installed
        // the activity itself handles the choice dialog, and pendingAction 48 tells it the GIF
        // plugin was asked for.
        if ( DeviceIdLists.isModel2047000("4502003") ) {
            AppUtils.openMarketSearch(activity, "cn.com.evteria.walisms.plugin.gif");
        } else if (activity.isAppStore) {
            activity.pendingAction = 48;
            activity.dialogChoice = 0;
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.secure_mode_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true);
            alertBuilder.setSingleChoiceItems(R.array.secure_mode_dialog_entries,
                    activity.dialogChoice, activity);
            alertBuilder.setPositiveButton(R.string.btn_confirm, activity);
            alertBuilder.setNegativeButton(R.string.btn_cancel, null);
            alertBuilder.show();
        } else {
            AppUtils.openViewIntent(activity, QSettingsActivity.gifPluginUri);
        }
    }
}
