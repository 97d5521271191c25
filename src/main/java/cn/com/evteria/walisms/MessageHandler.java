/*
 * Turns numbered messages, posted by background work, into UI changes on the conversation
 * activity. These changes close or show progress dialogs, set the activity's mode field, reload
 * the message list, update the title, photo and load-more row, and show toasts. The handler reads
 * and writes the activity's fields directly, so it must handle messages on the thread that owns
 * those views. Codes that match no case fall to default and are ignored.
 */
package cn.com.evteria.walisms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.evteria.walisms.statistics.OpenAppReporter;

import unnamed.ContactPhotoCache;

class MessageHandler extends Handler
{

    MessageHandler(SmsConversationActivity activity)
    {
        super();
        this.activity = activity;
    }

    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
        default:
            break;

        case 24585: 
            OpenAppReporter.start4(activity, null);
            break;

        case 24595: 
            // This case cancels query token 4099, closes any progress dialog and resets mode to 0.
            // Then the activity either finishes, when allSelected is set, or reloads its list.
            activity.queryHandler.cancelOperation(4099);
            if(activity.progressDialog != null)
            {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            activity.mode = 0;
            if(activity.allSelected)
                activity.finish();
            else
            {
                activity.loadMoreMessages();
                activity.refreshFromDatabase();
            }
            break;

        case 24593: 
            activity.mode = 0;
            activity.queryHandler.cancelOperation(4102);
            // The activity finishes when either allChecked or allSelected is set. Otherwise it
            // leaves selection mode and reloads the list. The progress dialog is closed on both
            // paths.
            if(!activity.allChecked && !activity.allSelected)
            {
                activity.allChecked = false;
                activity.updateMode(false);
                activity.loadMoreMessages();
                activity.refreshFromDatabase();
                if(activity.progressDialog != null)
                {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
            } else
            {
                if(activity.progressDialog != null)
                {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                activity.finish();
            }
            break;

        case 24597: 
            activity.queryHandler.cancelOperation(4100);
            if(activity.progressDialog != null)
            {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            activity.mode = 0;
            break;

        case 24592: 
            // Cases 24592, 24596 and 24594 show the same progress text. 24596 and 24594 first set
            // mode to 1 and 3, while 24592 leaves mode unchanged.
            activity.showProgressDialog(0x7f0a0047, true);
            break;

        case 24596: 
            activity.mode = 1;
            activity.showProgressDialog(0x7f0a0047, true);
            break;

        case 24594: 
            activity.mode = 3;
            activity.showProgressDialog(0x7f0a0047, true);
            break;

        case 24598: 
            activity.showProgressDialog(0x7f0a0048, true);
            break;

        case 24599: 
            // Refreshes the adapter, then closes the dialog and leaves selection mode with mode 0.
            activity.mode = 0;
            if(activity.adapter != null)
                activity.adapter.notifyDataSetChanged();
            if(activity.progressDialog != null)
            {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            activity.updateMode(false);
            break;

        case 24632: 
            // Uses the same reload pair as the cases above, in the same order: loadMoreMessages,
            // then refreshFromDatabase.
            activity.loadMoreMessages();
            activity.refreshFromDatabase();
            break;

        case 24655: 
            Bundle bundle = msg.getData();
            // The name arrives in the message's data bundle under CONTACT_NAME. A missing key
            // passes null on to updateContactName.
            String contactName = bundle.getString("CONTACT_NAME");
            activity.updateContactName(contactName);
            break;

        case 24656: 
            Bundle bundle2 = msg.getData();
            String area = bundle2.getString("area");
            // Appends the area in parentheses to displayName. For example, displayName "Home" and
            // area "North" give "Home(North)". A blank or missing area, or showArea being off,
            // leaves the name view as it is.
            if(activity.showArea && area != null && area.trim().length() > 0)
                activity.nameView.setText((new StringBuilder(String.valueOf(activity.displayName))).append("(").append(area).append(")").toString());
            break;

        case 24657: 
            if(activity.showContactPhoto)
            {
                ContactPhotoCache contactPhotoCache = ContactPhotoCache.getInstance();
                // A positive person_id selects that contact's photo. A missing key reads as 0 and
                // falls through. The cache is then asked for id -1 when singleRecipient is false,
                // and for id 0 when it is true.
                long person_id = msg.getData().getLong("person_id");
                if(person_id > 0L)
                    activity.contactImage.setImageBitmap(contactPhotoCache.getPhoto(activity.context, person_id));
                else
                if(!activity.singleRecipient)
                    activity.contactImage.setImageBitmap(contactPhotoCache.getPhoto(activity.context, -1L));
                else
                    activity.contactImage.setImageBitmap(contactPhotoCache.getPhoto(activity.context, 0L));
            }
            break;

        case 24624: 
            // Shows the load-more row and sets list transcript mode 1. hideLoadMore tracks the
            // row's visibility for the activity.
            activity.hideLoadMore = false;
            activity.loadMoreView.setVisibility(View.VISIBLE);
            activity.messageList.setTranscriptMode(1);
            break;

        case 24625: 
            activity.hideLoadMore = true;
            activity.loadMoreView.setVisibility(View.GONE);
            break;

        case 24615: 
            Toast.makeText(activity.context, 0x7f0a013c, Toast.LENGTH_LONG).show();
            break;

        case 24616: 
            Toast.makeText(activity.context, 0x7f0a013d, Toast.LENGTH_LONG).show();
            break;

        case 24617: 
            Toast.makeText(activity.context, 0x7f0a0141, Toast.LENGTH_LONG).show();
            break;

        case 24601: 
            // Removes the empty-state view from the list container and also marks it GONE.
            activity.listContainer.removeView(activity.emptyScroll);
            activity.emptyScroll.setVisibility(View.GONE);
            break;

        case 24608: 
            // Opens a dialog only when none exists or the existing one is not showing, so a
            // visible dialog is never replaced.
            if(activity.progressDialog == null || activity.progressDialog != null && !activity.progressDialog.isShowing())
                activity.showProgressDialog(0x7f0a013b, false);
            break;

        case 24609: 
            if(activity.progressDialog != null)
            {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            break;

        case 24611: 
            if(activity.attachmentManager != null)
            {
                // Releases the attachment manager and drops the reference, so later code sees
                // null.
                activity.attachmentManager.release();
                activity.attachmentManager = null;
            }
            break;

        case 24612: 
            // restorePendingAudio is called only when a manager existed and was released.
            if(activity.attachmentManager != null)
            {
                activity.attachmentManager.release();
                // attachmentManager is cleared before restorePendingAudio runs, so that call
                // builds a fresh manager.
                activity.attachmentManager = null;
                activity.restorePendingAudio();
            }
            break;

        case 24610: 
            if(activity.adapter != null)
                activity.adapter.refreshPlayingView();
            break;

        case 24635: 
            if(activity.context != null)
            {
                // The result text comes from the data bundle. No toast is shown when the
                // activity's context is null.
                String s = msg.getData().getString("cn.com.evteria.walisms.weibo_result");
                Toast.makeText(activity.context, s, Toast.LENGTH_LONG).show();
            }
            break;

        case 24643: 
            activity.dismissBottomMenu();
            break;
        }
    }

    final SmsConversationActivity activity;
}
