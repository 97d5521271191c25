/*
 * Applies the popup activity's UI changes on the handler's thread for codes posted by its worker
 * tasks. The speech started and stopped codes swap the speech toggle's background, and a speech
 * state change stops speaking and refreshes the toggle. Other codes show or hide the progress
 * dialog, report no network, or finish a reply as sent or failed. Unknown codes are ignored.
 */
package com.evteria.walisms.popup;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.method.TextKeyListener;
import android.widget.Toast;

import cn.com.evteria.walisms.service.NotificationHelper;

class IncommingMessageHandler extends Handler {
    final IncommingMessageActivity activity;
    IncommingMessageHandler(IncommingMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        
        switch (message.what)
        {
        default:
            break;

        case 16: // speaking started
            activity.ttsToggle.setBackgroundDrawable(activity.drawableCache.getDrawable(activity.context, 2130837836));
            break;

        case 32: // speaking stopped
            activity.ttsToggle.setBackgroundDrawable(activity.drawableCache.getDrawable(activity.context, 2130837835));
            break;
            
        case 65: // TTS state changed
            activity.stopSpeech();
            activity.updateTtsToggle();
            break;
            
        case 48: // no network
            Toast.makeText(activity.context, 2131361851, Toast.LENGTH_LONG).show();
            break;
        case 17: // show progress
            // Only one progress dialog can be open at a time: a show code that arrives while one
            // is open does nothing. The activity receives the dialog's key events.
            if (activity.context != null && activity.progressDialog == null) {
                activity.progressDialog = ProgressDialog.show(activity.context, null, activity.getString(2131362258));
                activity.progressDialog.setOnKeyListener(activity);
            }
            break;

        case 18: // hide progress
            // Nulling the field lets the next show code open a new dialog.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            break;
            
        case 64: // operation completed
            activity.resolveIds();
            // snapToPage removes the shown page and returns false while other pages remain. It
            // returns true, removing nothing, when only one page is left or the index is out of
            // range, and the popup then closes.
            boolean finished = activity.popupFlipper.snapToPage();
            NotificationHelper.startUnreadNotify(activity.context.getApplicationContext());
            if (!finished) {
                if (activity.sendButton != null)
                    activity.sendButton.setEnabled(true);
                if (activity.replyInput != null) {
                    activity.replyInput.clearComposingText();
                    TextKeyListener.clear(activity.replyInput.getText());
                }
            } else {
                activity.closeDialog();
            }
            break;
            
        case 66: // operation failed
            if (activity.context != null) {
                String errmsg = message.getData().getString("error");
                Toast.makeText(activity.context, errmsg, Toast.LENGTH_SHORT).show();
            }
            // A failed reply may be sent again.
            if (activity.sendButton != null)
                activity.sendButton.setEnabled(true);
            break;
        }
    }
}
