/*
 * Stands for the identity of a phone with a SIM, which the app is written for: Robolectric's
 * TelephonyManager shadow reports no IMEI and no IMSI. Each TelephonyManager starts with the ones
 * Host.register() gives the stand-in phone; a test may still set others through the shadow.
 */
package host;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class PhoneIdentityShadow extends ShadowTelephonyManager {

    static String imei;
    static String imsi;

    public PhoneIdentityShadow() {
        setDeviceId(imei);
        setSubscriberId(imsi);
    }
}
