/*
 * Dialog click listener that ignores which button was pressed and closes the dialog. It keeps a
 * reference to the conversation activity that built it.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

class ConfirmClickListener
    implements android.content.DialogInterface.OnClickListener
{

    ConfirmClickListener(SmsConversationActivity activity1)
    {
        activity = activity1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }

    final SmsConversationActivity activity;
}
