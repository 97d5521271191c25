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
     * The send button shows only when the list from audioFile is non-empty. The result is stored
     * in menuReady, which ComposeHandler also reads.
     */
    @Override
    public void afterTextChanged(Editable s) {
        activity.menuReady = activity.audioFile.getItems();
        if (activity.menuReady.getCount() > 0) {
            activity.showSendFab(true);
        } else {
            activity.showSendFab(false);
        }
    }
}
