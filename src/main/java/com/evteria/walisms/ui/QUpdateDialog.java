package com.evteria.walisms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.com.evteria.walisms.R;

import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.DateUtils;

/**
 * Offers a newer version of the app found by the upgrade check: version, size and description
 * from the extras "cn.com.evteria.walisms.QUpDateMessageDialog.*". Update opens the download
 * path. Later, on the first offer of a background check, keeps the offer and asks again a day
 * later (half_version_update_time, read by UpdateCheckThread2); a repeated offer (half_time) or
 * one the user asked for (auto) is not repeated.
 */
public class QUpdateDialog extends Activity implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    private static final String EXTRA = "cn.com.evteria.walisms.QUpDateMessageDialog.";

    private String versionNumber;
    private String versionSize;
    private String description;
    private String downloadPath;
    private boolean repeated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        versionNumber = intent.getStringExtra(EXTRA + "versionNummber");
        versionSize = intent.getStringExtra(EXTRA + "versionSize");
        description = intent.getStringExtra(EXTRA + "versionDescription");
        downloadPath = intent.getStringExtra(EXTRA + "DowloadPath");
        repeated = intent.getBooleanExtra(EXTRA + "half_time", false)
                || intent.getBooleanExtra(EXTRA + "auto", false);

        StringBuilder message = new StringBuilder(getString(R.string.update_new_available));
        if (versionNumber != null) {
            message.append('\n').append(versionNumber);
            if (versionSize != null) {
                message.append(" (").append(versionSize).append(')');
            }
        }
        if (description != null && description.length() > 0) {
            message.append("\n\n").append(description);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_new_version)
                .setMessage(message.toString())
                .setPositiveButton(R.string.theme_update_now, this)
                .setNegativeButton(R.string.theme_update_later, this)
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (downloadPath != null && downloadPath.length() > 0) {
                AppUtils.openViewIntent(this, Uri.parse(downloadPath));
            }
        } else {
            remindLater();
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        remindLater();
        finish();
    }

    private void remindLater() {
        if (repeated) {
            return;
        }
        PreferenceStore store = PreferenceStore.getInstance(getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);
        store.putString("half_version_update_time", DateUtils.formatCompactDate(calendar.getTime()));
        if (versionNumber != null) {
            store.putString("version_number", versionNumber);
        }
        if (versionSize != null) {
            store.putString("version_size", versionSize);
        }
        if (description != null) {
            store.putString("version_description", description);
        }
        if (downloadPath != null) {
            store.putString("version_download_path", downloadPath);
        }
        store.save();
    }
}
