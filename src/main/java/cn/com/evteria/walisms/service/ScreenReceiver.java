/*
 * Reacts to screen on and off broadcasts. On screen on, it restarts the app's sensor monitor when
 * the device supports it and the "sersor_sms" option is set. It also starts the secure service
 * when "secure_mode" is non-zero. On screen off, it stops the monitor and calls
 * AppUtils.clearAppReleaseListener.
 */
package cn.com.evteria.walisms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.evteria.walisms.WaliSmsApp;
import com.evteria.walisms.ui.PreferenceStore;

import unnamed.AppUtils;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // May be null; the sensor calls are guarded, while the secure-mode check uses the
        // receiver's context instead.
        WaliSmsApp waliSmsApp = WaliSmsApp.getInstance();

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // 提示屏幕ON开关控制SensorManager

            if (null != waliSmsApp && waliSmsApp.checkSensorSupport()) {
                // 如果设备支持重力检测，且使用了重力感应短信选项，则重新登记重力感应监听
                boolean sensor_selected = PreferenceStore.getInstance(waliSmsApp).getBoolean("sersor_sms", false);
                if (sensor_selected) {
                    waliSmsApp.startSensorMonitor();
                }
            }

            int secure_mode = PreferenceStore.getInstance(context).getInt("secure_mode", 0);

            // secure_mode defaults to 0, so an unset preference leaves secure mode off.
            if (secure_mode != 0) {
                // 启动安全模式
                AppUtils.startSecureService(context.getApplicationContext());
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 提示屏幕OFF开关控制SensorManager
            if (null != waliSmsApp) {
                waliSmsApp.stopSensorMonitor();
            }
            AppUtils.clearAppReleaseListener(context.getApplicationContext());
        }
    }
}
