/*
 * Deletes the selected thread through the activity's query handler, after setting hasDeleteStarted
 * and signalling the UI handler. pendingDeleteId records the id being deleted. When selectedCount
 * is above 4 and the ignore box exists but is unchecked, only messages with locked=0 are removed.
 */
package cn.com.evteria.walisms;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

import unnamed.UnreadMessages;

class ThreadDeleteListener implements DialogInterface.OnClickListener {
    final SmsActivity activity;

    ThreadDeleteListener(final SmsActivity activity) {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.hasDeleteStarted = true;
        activity.uiHandler.sendEmptyMessage(24580);
        Uri threadUri = ContentUris.withAppendedId(UnreadMessages.CONVERSATIONS_URI, activity.selectedThreadId);
        activity.pendingDeleteId = activity.selectedThreadId;
        if (activity.selectedCount > 4 && activity.ignoreCheckBox != null && !activity.ignoreCheckBox.isChecked()) {
            activity.queryHandler.startDelete(4100, null, threadUri, "locked=0", null);
        } else {
            activity.queryHandler.startDelete(4100, null, threadUri, null, null);
        }
    }
}
