/*
 * Starts the pattern or password lock setup screen for the folder activity's current favourite
 * folder, depending on the item chosen.
 */
package com.evteria.walisms.favority;

import android.content.DialogInterface;
import android.content.Intent;

import com.evteria.walisms.ui.secure.ChooseLockPassword;
import com.evteria.walisms.ui.secure.ChooseLockPattern;

class LockChoiceListener implements DialogInterface.OnClickListener {
    final FavorityFolderActivity activity;

    LockChoiceListener(FavorityFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A negative which neither dismisses the dialog nor starts anything.
        if (which >= 0) {
            dialog.dismiss();

            switch (which) {
                case 0: {
                    // Item 0 sets up a pattern with request code 528 and item 1 a password with
                    // 512; the extra carries favoriteId and the result returns to the folder
                    // activity.
                    Intent intent = new Intent(activity.context, ChooseLockPattern.class);
                    intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", activity.favoriteId);
                    activity.startActivityForResult(intent, 528);
                    break;
                }
                case 1: {
                    Intent intent = new Intent(activity.context, ChooseLockPassword.class);
                    intent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.favority_id", activity.favoriteId);
                    activity.startActivityForResult(intent, 512);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
