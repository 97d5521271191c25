/*
 * Handles a pick from a list dialog of the activity's addresses. The chosen index selects an
 * address, which is dialed when it passes the phone number check; otherwise an error toast is
 * shown. The dialog is dismissed in every case.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;
import android.widget.Toast;

import unnamed.StringUtil;

class RecipientChoiceListener
    implements android.content.DialogInterface.OnClickListener
{

    RecipientChoiceListener(SmsConversationActivity activity1)
    {
        activity = activity1;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Negative values, such as the framework's button constants, skip the lookup. A
        // non-negative index must be within activity.addresses.
        if(i >= 0)
        {
            String s = activity.addresses[i];
            if(StringUtil.isPhoneNumberValid(s))
                activity.dialNumber(s);
            else
                Toast.makeText(activity.context, 0x7f0a0159, Toast.LENGTH_LONG).show();
        }
        dialoginterface.dismiss();
    }

    final SmsConversationActivity activity;
}
