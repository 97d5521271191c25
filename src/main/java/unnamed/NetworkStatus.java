package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The type of the active network connection (ConnectivityManager.TYPE_MOBILE 0, TYPE_WIFI 1, ...),
 * or -1 when the device is offline.
 */
public class NetworkStatus {
    private static NetworkStatus instance;

    private final Context context;

    private NetworkStatus(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized NetworkStatus getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStatus(context);
        }
        return instance;
    }

    public int getNetworkState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                return info.getType();
            }
        } catch (Exception e) {
        }
        return -1;
    }
}
