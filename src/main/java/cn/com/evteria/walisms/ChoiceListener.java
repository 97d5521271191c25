/*
 * Handles a pick from the activity's list of names. It stores the chosen entry in editingAddress,
 * then either opens add-or-edit contact or inserts a new contact, depending on the flag fixed at
 * construction.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

import unnamed.ContactUtils;

class ChoiceListener implements DialogInterface.OnClickListener {
    final boolean selectOnly;
    final SmsConversationActivity activity;

    ChoiceListener(SmsConversationActivity activity, boolean selectOnly){
        this.activity = activity;
        this.selectOnly = selectOnly;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Negative values are dialog buttons rather than list rows, so they only dismiss.
        if (which >= 0) {
            // editingAddress is written before the contact screen opens, so the activity can read
            // back which entry was chosen.
            activity.editingAddress = activity.pickerNames[which];
            if (selectOnly) {
                ContactUtils.addOrEditContact(activity.context, activity.editingAddress);
            } else {
                ContactUtils.insertContact(activity.context, activity.editingAddress);
            }
        }
        dialog.dismiss();
    }
}
