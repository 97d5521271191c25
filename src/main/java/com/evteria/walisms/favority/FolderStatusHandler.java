/*
 * Drives the progress dialog and result feedback for folder backup and restore on the UI thread,
 * using codes posted by the worker threads. For the progress, failure and completion cases, the
 * activity's processing flag chooses between the backup and restore strings; each thread sets that
 * flag before it posts.
 */
package com.evteria.walisms.favority;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class FolderStatusHandler extends Handler
{
    final FavorityFolderActivity folderActivity;

    FolderStatusHandler(FavorityFolderActivity activity)
    {
        folderActivity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        // Stored before the switch, so pendingAction holds the last code received, even a code
        // that no case handles.
        folderActivity.pendingAction = msg.what;
        switch (folderActivity.pendingAction)
        {
        case 0x6048: // show progress
            if (folderActivity.processing)
                folderActivity.progressDialog = ProgressDialog.show(folderActivity.context, null, folderActivity
                    .getString(2131362378));
            else
                folderActivity.progressDialog = ProgressDialog.show(folderActivity.context, null, folderActivity.getString(2131362382));
            break;

        case 0x604A: // operation failed
            // The field is nulled after dismissing, so a later progress code creates a new dialog
            // and a repeated result code finds nothing to dismiss.
            if (folderActivity.progressDialog != null)
            {
                folderActivity.progressDialog.dismiss();
                folderActivity.progressDialog = null;
            }
            if (folderActivity.context != null)
            {
                int resId = folderActivity.processing ? 2131362380 : 2131362384;
                Toast.makeText(folderActivity.context, resId, Toast.LENGTH_SHORT).show();
            }
            break;

        case 0x604B: // operation completed
            if (folderActivity.progressDialog != null)
            {
                folderActivity.progressDialog.dismiss();
                folderActivity.progressDialog = null;
            }
            if (folderActivity.context != null)
            {
                if (folderActivity.processing)
                    Toast.makeText(folderActivity.context, 2131362379, Toast.LENGTH_SHORT).show();
                else
                {
                    // After a restore, completion asks for confirmation. The activity itself is
                    // the OK button's listener, so its own onClick runs on confirm, while Cancel
                    // only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(folderActivity.context);
                    builder.setCancelable(true);
                    builder.setTitle(2131362375);
                    builder.setMessage(2131362383);
                    builder.setPositiveButton(android.R.string.ok, folderActivity);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                }
            }
            break;

        case 0x6046:
            Toast.makeText(folderActivity, 2131362376, Toast.LENGTH_SHORT).show();
            break;
        }
    }
}
