package com.evteria.walisms.favority;

import android.content.DialogInterface;

import unnamed.ContactUtils;

/**
 * Maps the chosen name through indexOfNumber() to an entry of contactIds, and opens that contact. A
 * negative which only dismisses.
 */
class ForwardChoiceListener implements DialogInterface.OnClickListener {
    final FavorityConversationActivity activity;

    ForwardChoiceListener(FavorityConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which >= 0) {
            String name = activity.savedContactNames[which];
            int position = activity.indexOfNumber(name);
            long contactId = activity.contactIds[position];
            ContactUtils.openContact(activity.context, contactId);
        }

        dialog.dismiss();
    }
}
