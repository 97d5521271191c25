/*
 * Releases the activity's folderCursor when a dialog is cancelled and sets the field to null.
 * folderCursor must be non-null at that moment.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

/**
 * Closes the pending cursor when the dialog is cancelled.
 */
class ConversationCancelListener implements DialogInterface.OnCancelListener {
    final SmsConversationActivity activity;

    ConversationCancelListener(SmsConversationActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.folderCursor.close();
        activity.folderCursor = null;
    }
}
