/*
 * Deletes the SIM card message whose index is the activity's messageId from the SIM provider on a
 * worker thread. It then reports RESULT_OK and closes the activity.
 */
package com.evteria.walisms.search;

import android.app.Activity;
import android.content.ContentUris;

import com.evteria.walisms.ui.SimSmsActivity;

class SimSmsDeleteThread extends Thread {
    final SmsDetailActivity activity;

    SimSmsDeleteThread(SmsDetailActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getContentResolver().delete(ContentUris.withAppendedId(SimSmsActivity.SIM_URI, activity.messageId), null, null);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
