package com.evteria.walisms.popup;

import unnamed.MessageInfo;
import unnamed.SmsSender;

/**
 * Sends the reply to the popup's number, filed in the shown message's conversation. A send failure is
 * swallowed, and 64 is always posted so the handler moves past the current page and clears the
 * reply box.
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
        try
        {
            sender.send();
        }
        catch (Exception e)
        {
            // Do nothing
        }
        if (incommingActivity.handler != null)
            incommingActivity.handler.sendEmptyMessage(64); // operation completed
    }
}
