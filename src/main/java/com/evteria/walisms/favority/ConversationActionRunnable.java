/*
 * Holds the recipients and message text so that the conversation activity's sendMessage can be
 * called later, with false as its third argument, from whatever thread or queue runs this task.
 */
package com.evteria.walisms.favority;

class ConversationActionRunnable
    implements java.lang.Runnable
{
    final FavorityConversationActivity conversationActivity;
    final String phoneNumbers[];
    final String message;

    ConversationActionRunnable(FavorityConversationActivity activity, String aPhoneNumber[], String s)
    {
        conversationActivity = activity;
        phoneNumbers = aPhoneNumber;
        message = s;
    }

    @Override
    public void run()
    {
        conversationActivity.sendMessage(phoneNumbers, message, false);
    }
}
