/*
 * Handler that runs compose-screen work from messages posted to it, keyed on msg.what. Some
 * messages release the attachment manager, one restoring pending audio afterwards. Others launch
 * the feedback screen, warn about sending to several recipients, show a size toast or close the
 * bottom menu. It reads and writes fields of the activity it was built with directly, so it must
 * run on the thread that owns that activity's views.
 */
package cn.com.evteria.walisms;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.feedback.FeedbackDialog;

class ComposeHandler extends Handler {
    final ComposeMessageActivity activity;

    ComposeHandler(ComposeMessageActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 24611: {
                if(activity.attachmentManager != null){
                    // The reference is cleared after release so a second message of either release
                    // kind finds null and does nothing.
                    activity.attachmentManager.release();
                    activity.attachmentManager = null;
                }
                break;
            }
            case 24612: {
                if(activity.attachmentManager != null){
                    activity.attachmentManager.release();
                    activity.attachmentManager = null;
                    // Pending audio is restored only when a manager was actually released.
                    activity.restorePendingAudio();
                }
                break;
            }

            case 24624:
                // Uses the static instance's application context, and an application context needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity.
                Intent intent = new Intent(ComposeMessageActivity.instance.getApplicationContext(), FeedbackDialog.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cn.com.evteria.walisms.reason", 16);
                ComposeMessageActivity.instance.startActivity(intent);
                activity.pendingFeedback = null;
                break;

            case 24634: {
                // The warning shows only while label_notify is false and there are at least two
                // recipients, a list that ComposeTextWatcher keeps up to date.
                activity.labelNotify = activity.prefs.getBoolean("label_notify", false);
                int itemCount = activity.recipients.count();
                if (!activity.labelNotify && itemCount >= 2) {

                    // dialogId records which dialog is open, because the activity itself receives
                    // this dialog's button and cancel callbacks.
                    activity.dialogId = 12292;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.alert);
                    builder.setCancelable(true);
                    builder.setOnCancelListener(activity);
                    activity.notifyCheckBox = new CheckBox(activity.context);
                    builder.setView(BaseActivity.createCheckBoxRow(activity.context,
                            activity.getResources().getString(R.string.net_work_alert_without_dismis),
                            activity.notifyCheckBox,
                            activity.getResources().getString(R.string.label_net_work_alert_message)));
                    builder.setPositiveButton(R.string.notify_dlg_yes, activity);
                    builder.setNegativeButton(R.string.notify_dlg_no, activity);
                    builder.show();
                }
                break;
            }

            case 24637: {
                if (activity.context != null)
                Toast.makeText(activity.context, R.string.sms_audio_no_size_tip,
                        Toast.LENGTH_SHORT).show();
                break;
            }

            case 24643:{
                activity.dismissBottomMenu();
                break;
            }

            default:
                break;
        }
    }
}
