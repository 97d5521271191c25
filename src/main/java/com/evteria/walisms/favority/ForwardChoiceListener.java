package com.evteria.walisms.favority;

import android.content.DialogInterface;

import unnamed.ContactUtils;

/**
 * Maps the chosen name through findIndex() to an entry of selectedIds, and opens that contact. A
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
            String name = activity.names[which];
            int position = activity.findIndex(name);
            long contactId = activity.selectedIds[position];
            ContactUtils.openContact(activity.context, contactId);
        }

        dialog.dismiss();
    }
}
