/*
 * Sets the activity's isLocked flag, then deletes the next thread. The ignore check box is read
 * only when selectedCount is above 4, where a ticked box gives true; with 4 or fewer, isLocked is
 * forced to true.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

class ReadOptionDialogListener implements DialogInterface.OnClickListener {
    final SmsActivity activity;

    ReadOptionDialogListener(final SmsActivity activity) {
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.uiHandler != null)
            activity.uiHandler.sendEmptyMessage(24578);
        if (activity.selectedCount > 4) {
            if (activity.ignoreCheckBox.isChecked()) {
                activity.isLocked = true;
            } else {
                activity.isLocked = false;
            }
        } else {
            activity.isLocked = true;
        }
        activity.deleteNextThread();
    }
}
