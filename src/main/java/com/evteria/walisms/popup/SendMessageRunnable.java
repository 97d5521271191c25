package com.evteria.walisms.popup;

import android.os.Message;

import cn.com.evteria.walisms.R;

import unnamed.MessageInfo;
import unnamed.SmsSender;

/**
 * Sends the reply to the popup's number, filed in the shown message's conversation. On success 64
 * is posted so the handler moves past the current page and clears the reply box; a failed send
 * posts 66 with the send-failed text and keeps the reply.
 */
class SendMessageRunnable implements Runnable
{
    final IncommingMessageActivity incommingActivity;
    final String content;
    final MessageInfo smsMessage;

    SendMessageRunnable(IncommingMessageActivity activity, String contents, MessageInfo smsMessage)
    {
        this.incommingActivity = activity;
        this.content = contents;
        this.smsMessage = smsMessage;
    }

    @Override
    public void run()
    {
        SmsSender sender = new SmsSender(incommingActivity.context, new String[]{incommingActivity.phoneNumber},
                this.content, this.smsMessage.getThreadId(), -1);
        boolean sent;
        try
        {
            sent = sender.send();
        }
        catch (Exception e)
        {
            sent = false;
        }
        if (incommingActivity.handler == null)
            return;
        if (sent)
            incommingActivity.handler.sendEmptyMessage(64); // operation completed
        else
        {
            Message message = incommingActivity.handler.obtainMessage(66); // operation failed
            message.getData().putString("error", incommingActivity.getString(R.string.send_failed));
            message.sendToTarget();
        }
    }
}
