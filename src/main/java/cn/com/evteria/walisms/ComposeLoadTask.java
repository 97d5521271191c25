/*
 * Runnable that prepares a compose screen. When contacts are given, it makes sure the activity has
 * a thread id and marks that thread as having a draft. It then always asks the formatter to
 * prepare the message from the activity's imageUri, helper and attachments, reporting through the
 * given callback.
 */
package cn.com.evteria.walisms;

import unnamed.AttachmentCallback;
import unnamed.MessageBodyFormatter;
import unnamed.ThreadDraftCache;
import unnamed.UnreadMessages;

class ComposeLoadTask
  implements Runnable
{
    ComposeLoadTask(BaseComposeActivity activity,
                    String [] contacts,
                    AttachmentCallback callback)
    {
        activity_ = activity;
        contacts_ = contacts;
        callback_ = callback;
    }
    
    @Override
    public void run()
    {
        if (null != contacts_)
        {
            // A thread id of 0 means none is known yet, so an id the activity already holds is
            // never replaced.
            if (0 == activity_.threadId)
                activity_.setThreadId(UnreadMessages.getThreadId(activity_.context,
                                                                 contacts_));
            // The draft flag is set even when the contacts resolve to no new id, using whatever
            // threadId the activity holds at this point.
            ThreadDraftCache.getInstance().updateDraftState(activity_.threadId, true);
        }
        
        MessageBodyFormatter.prepareMms(activity_.imageUri,
                                             activity_.mmsHelper,
                                             activity_.attachments,
                                             callback_);
    }
    
    final BaseComposeActivity activity_;
    final String [] contacts_;
    final AttachmentCallback callback_;
}
