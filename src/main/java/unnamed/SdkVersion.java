package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * API level of the device, system properties, and the mobile data switch.
 */
public class SdkVersion {

    public static int getLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Value of an android system property ("ro.product.model"), or "" when it cannot be read.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns the mobile data connection off and on again, so that an offline device tries to
     * reconnect. Where the platform offers no such switch nothing happens.
     */
    public static void reset(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Method set = ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class);
            set.invoke(cm, false);
            set.invoke(cm, true);
        } catch (Exception e) {
            // no switch on this platform
        }
    }
}
