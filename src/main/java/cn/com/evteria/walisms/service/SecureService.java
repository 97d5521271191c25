/*
 * Starts a monitoring thread only when the stored "secure_mode" preference is nonzero. On creation
 * it reads that preference and, when it is 0, stops at once. Otherwise it builds a password and a
 * pattern confirmation intent, starts a thread running RunningTaskWatcher with this service, and
 * registers itself with WaliSmsApp as the release listener. release() and onDestroy() both clear
 * running and interrupt that thread; only release() also stops the service.
 */
package cn.com.evteria.walisms.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.com.evteria.walisms.WaliSmsApp;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import java.util.List;

public class SecureService extends Service implements WaliSmsApp.Releasable {
    
    
    /**
     * Matched case-insensitively by isMmsPackage, so "COM.ANDROID.MMS" counts the same as the
     * lowercase entry.
     */
    public static final String[] mmsPackageNames = {"com.android.mms", "com.motorola.blur.conversations", "com.sonyericsson.conversations", "oms.mms"};
    
    
    private PreferenceStore settings;
    
    int secureMode;
    
    ActivityManager activityManager;
    
    Intent passwordIntent;
    
    Intent patternIntent;
    
    String lastPackageName;
    
    private Thread monitorThread;
    
    /**
     * Starts true and is only ever cleared, by release() or onDestroy(); nothing in this class
     * sets it back.
     */
    boolean running = true;
    
    boolean lockShown;
    
    List<ActivityManager.RunningTaskInfo> runningTasks;
    
    Object lock = new Object();
    
    
    private void startMonitor() {
        this.monitorThread = new Thread(new RunningTaskWatcher(this));
        this.monitorThread.start();
    }
    
    
    /**
     * Returns true only for a case-insensitive match against the whole list; a null name matches
     * nothing, because equalsIgnoreCase(null) is false.
     */
    static boolean isMmsPackage(String packageName) {
        final String[] mmsPackageNames = SecureService.mmsPackageNames;
        for (String mmsPackageName : mmsPackageNames) {
            if (mmsPackageName.equalsIgnoreCase(packageName)) { return true; }
        }
        return false;
    }
    
    
    /**
     * Reached through WaliSmsApp once onCreate has registered this service; stopSelf() then leads
     * to onDestroy, which finds monitorThread already null and skips the interrupt.
     */
    @Override
    public void release() {
        this.running = false;
        if (this.monitorThread != null) {
            this.monitorThread.interrupt();
        }
        this.monitorThread = null;
        stopSelf();
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.settings = PreferenceStore.getInstance(this);
        this.secureMode = this.settings.getInt("secure_mode", 0);
        // With mode 0 no intents are built and no thread starts, so onDestroy only sees a null
        // monitorThread.
        if (this.secureMode == 0) {
            stopSelf();
        } else {
            this.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            this.passwordIntent = new Intent(this, ConfirmLockPassword.class);
            this.passwordIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.passwordIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            this.passwordIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Both intents carry this same extra set to true; they differ only in the target
            // activity.
            this.passwordIntent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.service_check", true);
            this.patternIntent = new Intent(this, ConfirmLockPattern.class);
            this.patternIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.patternIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            this.patternIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.patternIntent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.service_check", true);
            // Both intents are assigned before the thread that receives this service begins.
            startMonitor();
            WaliSmsApp.getInstance().setReleaseListener(this);
        }
    }
    
    
    @Override
    public void onDestroy() {
        this.running = false;
        if (this.monitorThread != null) {
            this.monitorThread.interrupt();
        }
        this.monitorThread = null;
        super.onDestroy();
    }
    
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
}
