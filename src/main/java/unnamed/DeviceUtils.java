package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The network the device is on, as HttpUtils chooses its way to a server by it: Wi-Fi, a mobile
 * connection, and the carriers' WAP access points, which reach the web through a gateway
 * (cmwap, uniwap, 3gwap) or an HTTP proxy (ctwap).
 */
public class DeviceUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    /** The access point name of the active mobile connection, lower case, or null. */
    private static String mobileApn(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE
                || info.getExtraInfo() == null) {
            return null;
        }
        return info.getExtraInfo().toLowerCase();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** True on a mobile WAP access point that is reached through the carrier's gateway. */
    public static boolean isWapGateway(Context context) {
        String apn = mobileApn(context);
        return apn != null && (apn.startsWith("cmwap") || apn.startsWith("uniwap")
                || apn.startsWith("3gwap"));
    }

    /** True on a mobile WAP access point that is reached through an HTTP proxy. */
    public static boolean useProxy(Context context) {
        String apn = mobileApn(context);
        return apn != null && apn.startsWith("ctwap");
    }

    /**
     * True on a device without a GSM radio (CDMA phones, devices without a phone): it has no SMS
     * reply path, and its connections go straight to the server.
     */
    public static boolean isCompatibilityMode(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM;
    }
}
