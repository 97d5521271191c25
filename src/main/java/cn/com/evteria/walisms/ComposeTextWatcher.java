package cn.com.evteria.walisms;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watch text change to update send button status.
 */
class ComposeTextWatcher implements TextWatcher {
    final ComposeMessageActivity activity;

    ComposeTextWatcher(ComposeMessageActivity activity){
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change counts as user interaction.
        activity.onUserInteraction();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The send button shows only when the recipients field holds a recipient. The list is stored
     * in recipients, which ComposeHandler also reads.
     */
    @Override
    public void afterTextChanged(Editable s) {
        activity.recipients = activity.recipientsEditor.getRecipients();
        if (activity.recipients.count() > 0) {
            activity.showSendFab(true);
        } else {
            activity.showSendFab(false);
        }
    }
}
