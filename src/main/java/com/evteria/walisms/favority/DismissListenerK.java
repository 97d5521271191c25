/*
 * Dialog button listener that just dismisses its dialog on any button; the activity field is kept
 * but never used by onClick().
 */
package com.evteria.walisms.favority;

import android.content.DialogInterface;

class DismissListenerK implements DialogInterface.OnClickListener {
    final FavorityConversationActivity activity;

    DismissListenerK(FavorityConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
