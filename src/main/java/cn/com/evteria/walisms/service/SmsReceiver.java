/*
 * Forwards each received broadcast to SmsReceiverService, holding a screen wake lock while the
 * service starts when the "msg_notify_screen_light" preference allows it. The service calls
 * stopServiceAndRelease after each intent to stop itself and drop that lock. Both static methods
 * synchronize on one shared lock object, so starts and stops never interleave on the wakeLock
 * field.
 */
package cn.com.evteria.walisms.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.evteria.walisms.ui.PreferenceStore;

public class SmsReceiver extends BroadcastReceiver {
    
    static final Object lock = new Object();
    
    static PowerManager.WakeLock wakeLock;
    
    static boolean screenLight = true;
    
    
    public static void stopServiceAndRelease(Service service, int startId) {
        synchronized (lock) {
            if (wakeLock != null) {
                // stopSelfResult is true only when startId is the newest start, and only then is
                // the lock released; the field is cleared either way, so a later stop finds null
                // and the 8-second timeout from acquire ends any remaining hold.
                if (service.stopSelfResult(startId)) {
                    wakeLock.release();
                }
                wakeLock = null;
            } else {
                service.stopSelfResult(startId);
            }
        }
    }
    
    
    public static void startServiceWithWakeLock(Context context, Intent intent) {
        synchronized (lock) {
            if (screenLight) {
                if (wakeLock == null) {
                    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "StartingWaliService");
                    // Not reference-counted, so repeated acquires do not stack and one release
                    // ends the hold.
                    wakeLock.setReferenceCounted(false);
                }
                // Each start renews the hold for at most 8 seconds, after which the system drops
                // it even without a release.
                wakeLock.acquire(8000L);
            }
            context.startService(intent);
        }
    }
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, SmsReceiverService.class);
        // The broadcast's result code travels as the "result" extra, which the service reads back
        // into its resultCode.
        intent.putExtra("result", getResultCode());
        // Read on every broadcast, so a changed preference applies from the next message on.
        screenLight = PreferenceStore.getInstance(context.getApplicationContext()).getBoolean("msg_notify_screen_light", true);
        startServiceWithWakeLock(context, intent);
    }
    
}
