/*
 * Marks the activity's message as read through UnreadMessages on a background thread, using the
 * activity's context and messageId.
 */
package com.evteria.walisms.search;

import unnamed.UnreadMessages;

class MarkReadThread extends Thread {
    final SmsDetailActivity activity;

    MarkReadThread(SmsDetailActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        UnreadMessages.markRead(activity.context, activity.messageId, 0);
    }
}
