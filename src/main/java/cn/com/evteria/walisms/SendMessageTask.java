/*
 * Runnable that stores an SMS's recipients, body, subject and attachment name. When run, it passes
 * them to the activity's sendSmsMessage with the last argument fixed at false.
 */
package cn.com.evteria.walisms;

class SendMessageTask
    implements Runnable
{

    SendMessageTask(SmsConversationActivity activity1, String as[], String s, String s1, String s2)
    {
        activity = activity1;
        recipients = as;
        body = s;
        subject = s1;
        attachmentName = s2;
    }

    public void run()
    {
        activity.sendSmsMessage(recipients, body, subject, attachmentName, false);
    }

    final String attachmentName;
    final String body;
    final SmsConversationActivity activity;
    final String recipients[];
    final String subject;
}
