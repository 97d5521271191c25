/*
 * Broadcast receiver whose handler reads the incoming intent's action and then returns without
 * acting on it.
 */
package cn.com.evteria.walisms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
    }
}
