/*
 * Opens the contact card for a name picked from the dialog. It maps the picked number to a
 * position with the activity's IndexOf, then looks up that position in contactIds.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

import unnamed.ContactUtils;

class ItemSelectListener implements DialogInterface.OnClickListener {
    final SmsConversationActivity activity;

    ItemSelectListener(SmsConversationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Negative which values come from dialog buttons, which only dismiss.
        if (which >= 0) {
            String number = activity.pickerNamesWithContact[which];
            // pickerNamesWithContact and contactIds must line up through IndexOf, so the chosen
            // number resolves to its own contact id.
            int index = activity.IndexOf(number);
            ContactUtils.openContact(activity.context, activity.contactIds[index]);
        }
        dialog.dismiss();
    }
}
