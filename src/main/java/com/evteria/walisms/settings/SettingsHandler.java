/*
 * Handles messages posted by QSettingsActivity: code 20488 starts the open-app report with the
 * application context, and any other code is ignored.
 */
package com.evteria.walisms.settings;

import android.os.Handler;
import android.os.Message;

import com.evteria.walisms.statistics.OpenAppReporter;

class SettingsHandler extends Handler {
    final QSettingsActivity activity;

    SettingsHandler(QSettingsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
        case 20488: {
            OpenAppReporter.start4(activity.getApplicationContext(), null);
            break;
        }
        }
    }

}
