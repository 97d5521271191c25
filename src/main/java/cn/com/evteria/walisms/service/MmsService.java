package cn.com.evteria.walisms.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a PushReceiver registered at the highest priority for MMS WAP pushes while the app runs,
 * so MMS notifications reach this app before other receivers.
 */
public class MmsService extends Service {

    private PushReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new PushReceiver();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.WAP_PUSH_RECEIVED");
        try {
            filter.addDataType("application/vnd.wap.mms-message");
        } catch (IntentFilter.MalformedMimeTypeException e) {
        }
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }
}
