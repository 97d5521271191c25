package cn.com.evteria.walisms.service;

import android.app.ActivityManager;
import android.content.Intent;

import java.util.List;

/**
 * Monitor loop of SecureService: every half second it looks at the task in front. When a
 * messaging app comes to the front, the lock screen of the current secure mode (1 password,
 * 2 pattern) is started once, until another app (not this one) comes to the front.
 */
class RunningTaskWatcher implements Runnable {
    final SecureService service;

    RunningTaskWatcher(SecureService service) {
        this.service = service;
    }

    @Override
    public void run() {
        while (service.running) {
            String topPackage = null;
            synchronized (service.lock) {
                try {
                    service.runningTasks = service.activityManager.getRunningTasks(1);
                } catch (SecurityException e) {
                    service.runningTasks = null;
                }
                List<ActivityManager.RunningTaskInfo> tasks = service.runningTasks;
                if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                    topPackage = tasks.get(0).topActivity.getPackageName();
                }
            }
            if (topPackage != null) {
                if (SecureService.isMmsPackage(topPackage)) {
                    if (!service.lockShown || !topPackage.equals(service.lastPackageName)) {
                        Intent lockIntent = service.secureMode == 2 ? service.patternIntent : service.passwordIntent;
                        if (lockIntent != null) {
                            lockIntent.putExtra("cn.com.evteria.walisms.utils.LockPatternUtils.package_name", topPackage);
                            service.startActivity(lockIntent);
                        }
                        service.lockShown = true;
                        service.lastPackageName = topPackage;
                    }
                } else if (!topPackage.equals(service.getPackageName())) {
                    service.lockShown = false;
                    service.lastPackageName = null;
                }
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
