/*
 * Background service that, on its first start request, chooses between stopping, registering a UID
 * and running an update check. onStart gates the flow on the first start ID and the
 * "changing_network" setting. startUidCheck starts RegisterThread when no "UID" is stored and
 * telephony is available, and otherwise startSync runs UpdateCheckThread. The worker threads are
 * given this service. finish stops it with the remembered start ID, and onFinished does the same
 * when OpenAppReporter, started by startStatistics, reports back.
 */
package cn.com.evteria.walisms.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.util.Calendar;

import com.evteria.walisms.statistics.OpenAppReporter;
import com.evteria.walisms.ui.PreferenceStore;

import unnamed.DateUtils;

public class ConnectService extends Service implements OpenAppReporter.Callback {

    Context context;
    PreferenceStore settings;
    /**
     * -1 means no start request has been handled yet; onStart replaces it once, so later start
     * requests skip the whole flow.
     */
    private int startId = -1;

    final void startStatistics() {
        OpenAppReporter.start4(context, this);
    }

    final void saveUpdateTime() {
        Calendar cal = Calendar.getInstance();
        // 86400000 ms is one day, so a clock reading on day D stores the compact date of D plus 3.
        cal.setTimeInMillis(cal.getTimeInMillis() + 86400000L * 3);
        String date = DateUtils.formatCompactDate(cal.getTime());
        settings.putString("update_time", date);
        settings.save();
    }

    final void finish() {
        // stopSelf(int) stops the service only if no newer start request has arrived since that
        // ID.
        stopSelf(startId);
    }

    @Override
    public void onFinished() {
        finish();
    }

    public void startUidCheck() {
        String str = settings.getString("UID");
        if (str == null) {
            TelephonyManager telephony = (TelephonyManager) ConnectService.this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                Thread thread = new RegisterThread(this);
                thread.start();
            } else {
                finish();
            }
        } else {
            startSync();
        }
    }

    public void startSync() {
        Thread thread = new UpdateCheckThread(this);
        thread.start();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        context = this;
        settings = PreferenceStore.getInstance(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (-1 == this.startId) {
            this.startId = startId;

            if (settings.getString("changing_network") != null) {
                finish();
            } else {
                startUidCheck();
            }
        }
    }
}
