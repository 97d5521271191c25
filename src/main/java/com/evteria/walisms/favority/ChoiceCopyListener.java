package com.evteria.walisms.favority;

import android.content.DialogInterface;

import unnamed.ContactUtils;

/**
 * which indexes activity.nonContactNumbers, the list the dialog shows. A negative which skips the
 * contact action but still dismisses.
 * forward picks add-or-edit; otherwise a new contact is inserted.
 */
class ChoiceCopyListener implements DialogInterface.OnClickListener {
    final FavorityConversationActivity activity;
    final boolean forward;

    ChoiceCopyListener(FavorityConversationActivity activity,
                       boolean forward) {
        this.activity = activity;
        this.forward = forward;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which >= 0) {
            activity.currentNumber = activity.nonContactNumbers[which];

            if (forward) {
                ContactUtils.addOrEditContact(activity.context, activity.currentNumber);
            } else {
                ContactUtils.insertContact(activity.context, activity.currentNumber);
            }
        }

        dialog.dismiss();
    }
}
