/*
 * Background step that makes sure a conversation has a thread id before its draft is saved. When
 * recipients are given and no thread exists yet, it resolves an id from them and marks that thread
 * as having a draft. It then saves the draft body.
 */
package cn.com.evteria.walisms;

import unnamed.ThreadDraftCache;
import unnamed.UnreadMessages;

class ConversationLoadTask
    implements Runnable
{

    ConversationLoadTask(SmsConversationActivity activity1, String as[], String s)
    {
        activity = activity1;
        this.recipients = as;
        threadName = s;
    }

    public void run()
    {
        if(recipients != null)
        {
            // Zero means no thread has been assigned. Only then is an id looked up, so an existing
            // thread id is kept.
            if(0L == activity.threadId)
                activity.setThreadId(UnreadMessages.getThreadId(activity.context, recipients));
            ThreadDraftCache.getInstance().updateDraftState(activity.threadId, true);
        }
        activity.saveDraftBody(activity.threadId, threadName);
    }

    final String recipients[];
    final String threadName;
    final SmsConversationActivity activity;
}
