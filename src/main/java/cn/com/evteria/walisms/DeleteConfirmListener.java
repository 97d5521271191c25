/*
 * Confirms and starts deletion. One path removes a single message through an asynchronous delete
 * on the provider URI matching its kind. The other path collects one page of list positions and
 * hands them to the activity's step-by-step deleteNextMessage loop.
 */
package cn.com.evteria.walisms;

import android.provider.Telephony;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import unnamed.UnreadMessages;

/**
 * Delete multi-items or single one.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final SmsConversationActivity activity;

    DeleteConfirmListener(SmsConversationActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is deleted until the list adapter exists.
        if(activity.adapter == null){
            return;
        }

        // The condition reduces to singleRecipient or groupSms. Either way, only the current
        // messageId is deleted.
        if(activity.singleRecipient || !activity.singleRecipient && activity.groupSms){
            activity.deletedMessageId = activity.messageId;
            Uri messageUri = null;
            // MMS uses the MMS provider, folder messages use the WPM URI, and everything else uses
            // the SMS provider. Every branch assigns a URI.
            if(activity.isMms){
                messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                        activity.deletedMessageId);
            } else if(activity.isFolderMessage){
                messageUri = ContentUris.withAppendedId(UnreadMessages.WPM_CONTENT_URI,
                        activity.deletedMessageId);
            } else {
                messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,
                        activity.deletedMessageId);
            }
            if(messageUri != null){
                activity.uiHandler.sendEmptyMessage(24594);
                // Deleting the only item in the list counts as deleting everything, and the
                // activity reads that through allSelected.
                if(1 == activity.adapter.getCount()){
                    activity.allSelected = true;
                }
                // The delete runs asynchronously under token 4099, so its completion arrives
                // through queryHandler rather than here.
                activity.queryHandler.startDelete(4099, null, messageUri, null, null);
            }
        } else {
            // The page size is taken from contactIds.length, and positions are page * size + i.
            // For example, page 2 with 3 ids selects positions 6, 7 and 8, skipping any the cursor
            // cannot move to.
            int deletedCount = activity.contactIds.length;

            if(activity.selectedPositions == null){
                activity.selectedPositions = new ArrayList<Integer>(deletedCount);
            } else {
                activity.selectedPositions.clear();
            }

            int index;
            Cursor cursor = activity.adapter.getCursor();
            // A null or closed cursor skips the whole multi-delete, including the handler message.
            if(cursor != null && !cursor.isClosed()){
                for(int i = 0; i < deletedCount; i++){
                    if(cursor.moveToPosition(activity.page * deletedCount + i)){
                        index = activity.page * deletedCount + i;
                        activity.selectedPositions.add(index);
                    }
                }

                activity.uiHandler.sendEmptyMessage(24594);
                // The index is reset to -1 so that deleteNextMessage starts from the first
                // collected position.
                activity.deletingIndex = -1;
                if(1 == activity.adapter.getCount()){
                    activity.allSelected = true;
                }
                activity.deleteNextMessage();
            }
        }
    }
}
