package cn.com.evteria.walisms;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evteria.walisms.settings.QSettingsActivity;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;

class EmojiPluginDialogListener implements DialogInterface.OnClickListener {
    final SmsActivity activity;

    EmojiPluginDialogListener(final SmsActivity activity) {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The menu is hidden before any branch runs. A device matching the model check gets a
        // market search; with a market app installed the activity offers market or download in the choice dialog, with pendingAction
        // 49 marking the emoji plugin.
        activity.dismissPopupMenu();
        if ( DeviceIdLists.isModel2047000("4502003") ) {
            AppUtils.openMarketSearch(activity, "cn.com.evteria.walisms.plugin.emoji");
        } else if (activity.isAppStore) {
            activity.pendingAction = 49;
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
            AppUtils.openViewIntent(activity, QSettingsActivity.emojiPluginUri);
        }
    }
}
