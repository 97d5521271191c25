/*
 * Defers an MMS send by holding the activity, recipient values, URI, contact provider, attachment
 * list and callback, then handing them all to ComposeMessageActivity.sendMms when run, on whatever
 * thread runs it.
 */
package cn.com.evteria.walisms;

import android.net.Uri;

import cn.com.evteria.attachment.AttachmentList;
import unnamed.AttachmentCallback;
import unnamed.ContactInfo;

class AttachmentRunnable implements Runnable {
    final ComposeMessageActivity activity;
    final String[] values;
    final ContactInfo provider;
    final Uri uri;
    final AttachmentList attachments;
    final AttachmentCallback info;

    AttachmentRunnable(ComposeMessageActivity activity, String[] values, Uri uri,
                              ContactInfo provider, AttachmentList attachments,
                              AttachmentCallback info){
        this.activity = activity;
        this.values = values;
        this.uri = uri;
        this.provider = provider;
        this.attachments = attachments;
        this.info = info;
    }

    @Override
    public void run() {
        // The constructor takes uri before provider, but sendMms takes provider before uri, so the
        // order here must follow sendMms.
        activity.sendMms(values, uri, provider, attachments, info);
    }
}
