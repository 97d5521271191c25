/*
 * Confirms leaving with a draft. It copies the draft text into pendingText, clears draftText and
 * finishes the activity.
 */
package cn.com.evteria.walisms;

import android.content.DialogInterface;

class SaveDraftListener implements DialogInterface.OnClickListener {
    final ComposeMessageActivity activity;

    SaveDraftListener(ComposeMessageActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // toString runs before the field is cleared, so draftText must be non-null when the button
        // is pressed.
        activity.pendingText = activity.draftText.toString();
        activity.draftText = null;
        activity.finish();
    }
}
