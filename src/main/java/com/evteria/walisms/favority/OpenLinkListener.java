/*
 * Dials the recipient address chosen in a dialog when it passes the phone-number check, otherwise
 * shows a long toast.
 */
package com.evteria.walisms.favority;

import android.content.DialogInterface;
import android.widget.Toast;

import unnamed.StringUtil;

class OpenLinkListener implements DialogInterface.OnClickListener {
    final FavorityConversationActivity activity;

    OpenLinkListener(FavorityConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which indexes activity.addresses; the dialog is dismissed for any which, negative
        // included.
        if (which >= 0) {
            String url = activity.addresses[which];
            if (StringUtil.isPhoneNumberValid(url)) {
                activity.dial(url);
            } else {
                Toast.makeText(activity.context, 2131362137, Toast.LENGTH_LONG).show();
            }
        }

        dialog.dismiss();
    }
}
