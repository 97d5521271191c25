/*
 * Dialog button listener whose only effect, for any button, is to dismiss the dialog that was
 * clicked.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final SmsConversationActivity activity;

    DismissClickListener(SmsConversationActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
