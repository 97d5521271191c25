/*
 * Saves the activity's draft under its thread, first resolving the thread id from threadIds while
 * it is still 0 and marking that thread as having a draft.
 */
package com.evteria.walisms.favority;

import unnamed.ThreadDraftCache;
import unnamed.UnreadMessages;

class ThreadRunnable implements Runnable {
    final FavorityConversationActivity activity;
    final String[] threadIds;
    final String title;

    ThreadRunnable(FavorityConversationActivity activity,
                   String[] threadIds,
                   String title) {

        this.activity = activity;
        this.threadIds = threadIds;
        this.title = title;
    }

    @Override
    public void run() {
        // Without threadIds the draft cache is left alone and saveDraft() gets the current
        // threadId, which may still be 0.
        if (threadIds != null) {
            if (0 == activity.threadId) {
                activity.threadId = UnreadMessages.getThreadId(activity.context, threadIds);
            }
            ThreadDraftCache draftCache = ThreadDraftCache.getInstance();
            draftCache.updateDraftState(activity.threadId, true);
        }

        activity.saveDraft(activity.threadId, title);
    }
}
