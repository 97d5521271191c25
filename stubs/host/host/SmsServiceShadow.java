/*
 * Stands for the platform's SMS service ("isms"), which Robolectric does not have: without it
 * SmsManager.divideMessage throws "Sms is not supported". The text is split as the platform's
 * service does (SmsMessage.fragmentText); sending stays with Robolectric's ShadowSmsManager, so
 * tests read what was handed over through shadowOf(SmsManager).
 */
package host;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsServiceShadow extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }
        return SmsMessage.fragmentText(text);
    }
}
