/*
 * Maps message codes posted to the compose activity's handler onto activity actions. Because
 * handleMessage runs on the thread of the handler's looper, the activity fields read and written
 * here are touched from that one thread. Codes without a case are ignored.
 */
package cn.com.evteria.walisms;

import android.os.Handler;
import android.os.Message;

import unnamed.MediaUtils;

class ComposeMessageHandler
  extends Handler
{
    ComposeMessageHandler(BaseComposeActivity activity)
    {
        activity_ = activity;
    }
    
    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            case 4:
                // isAutoClick is true only while this onItemClick call runs. A pendingType of 0
                // falls back to 3 before the click is simulated with null views.
                activity_.isAutoClick = true;

                if (activity_.pendingType == 0)
                    activity_.pendingType = 3;

                activity_.onItemClick(null, null, activity_.pendingType, 0);
                activity_.isAutoClick = false;
                break;

            case 3:
            case 7:
            case 8:
            case 9:
                // These codes all save the attachments to imageUri and open them for viewing.
                MediaUtils.playMedia(activity_.context,
                                                     activity_.imageUri,
                                                     activity_.attachments,
                                                     activity_.mmsHelper);
                break;

            case 11:
                activity_.showAttachmentMenu();
                break;
                
            case 12:
                // Both 12 and 13 clear the audio attachment first. Code 12 then reloads the SIM
                // name, and code 13 tears down the attachment manager.
                activity_.clearAudioAttachment();
                activity_.reloadSimName();
                break;

            case 13:
                activity_.clearAudioAttachment();
                // The manager is released and then set to null, so a repeated 13 finds null and
                // skips the release.
                if (null != activity_.attachmentManager)
                {
                    activity_.attachmentManager.release();
                    activity_.attachmentManager = null;
                }
                break;
                
                
            case 5:
            case 6:
                activity_.reloadAttachments();
                break;
        }
    }
    
    final BaseComposeActivity activity_;
}
