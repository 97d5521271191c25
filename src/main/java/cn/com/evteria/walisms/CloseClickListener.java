/*
 * Dialog button listener whose click, whatever the button index, just dismisses the dialog that
 * raised it.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

class CloseClickListener
    implements android.content.DialogInterface.OnClickListener
{

    CloseClickListener(SmsConversationActivity activity1)
    {
        activity = activity1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }

    final SmsConversationActivity activity;
}
