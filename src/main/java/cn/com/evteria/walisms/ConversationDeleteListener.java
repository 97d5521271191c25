/*
 * Deletes the activity's current conversation when the dialog button is pressed. It signals the UI
 * handler first, then queues an asynchronous delete of the thread URI through the activity's query
 * handler.
 */
package cn.com.evteria.walisms;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

import unnamed.UnreadMessages;

class ConversationDeleteListener implements DialogInterface.OnClickListener {
    final SmsConversationActivity activity;

    ConversationDeleteListener(final SmsConversationActivity activity) {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.uiHandler.sendEmptyMessage(24596);

        Uri threadUri = ContentUris.withAppendedId(UnreadMessages.CONVERSATIONS_URI, activity.threadId);
        // With layoutMode above 4 and the confirm box present but unchecked, only rows with
        // locked=0 are deleted; otherwise the whole thread goes.
        if (activity.layoutMode > 4 && activity.confirmCheckBox != null && !activity.confirmCheckBox.isChecked()) {
            activity.queryHandler.startDelete(4100, null, threadUri, "locked=0", null);
        } else {
            activity.queryHandler.startDelete(4100, null, threadUri, null, null);
        }
    }
}
