/*
 * Captures the arguments of one MMS send so it can be run later as a Runnable, for example on a
 * worker thread. When run, it hands each captured value unchanged to the activity's
 * sendMmsMessage.
 */
package cn.com.evteria.walisms;

import android.net.Uri;

import cn.com.evteria.attachment.AttachmentList;

import unnamed.AttachmentCallback;
import unnamed.ContactInfo;

class AttachmentSendTask
    implements Runnable
{

    AttachmentSendTask(SmsConversationActivity activity1, String as[], Uri uri1, ContactInfo contactinfo, AttachmentList item,
            AttachmentCallback attachmentcallback)
    {
        activity = activity1;
        recipients = as;
        uri = uri1;
        contact = contactinfo;
        attachment = item;
        callback = attachmentcallback;
    }

    public void run()
    {
        // All the sending work happens in the activity. The task only holds references, so the
        // array and attachment are read as they are when run executes.
        activity.sendMmsMessage(recipients, uri, contact, attachment, callback);
    }

    final String recipients[];
    final ContactInfo contact;
    final AttachmentCallback callback;
    final AttachmentList attachment;
    final Uri uri;
    final SmsConversationActivity activity;
}
