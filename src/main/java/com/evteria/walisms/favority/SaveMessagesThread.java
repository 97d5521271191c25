/*
 * Copies the favorite message or messages on screen back into the system SMS store on a worker
 * thread, filed under the conversation thread for the current phone number. With one recipient it
 * inserts a single message built from the activity's fields; otherwise it reads a block of rows
 * from the list adapter's cursor. If saving worked and the confirm box is ticked, the favorite
 * entry is deleted and the list reloaded. A saved or failed code is then posted to the activity's
 * handler for a toast.
 */
package com.evteria.walisms.favority;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import cn.com.evteria.walisms.provider.ProviderContracts;

import android.provider.Telephony;

class SaveMessagesThread extends Thread
{
    final FavorityConversationActivity conversationActivity;
    
    SaveMessagesThread(FavorityConversationActivity activity)
    {
        conversationActivity = activity;
    }
    
    @Override
    public void run()
    {
        boolean success = true;

        // getOrCreateThreadId creates a thread for the number if none exists, so every inserted
        // row joins the same conversation.
        long threadId = Telephony.Threads
            .getOrCreateThreadId(conversationActivity.context.getApplicationContext(), conversationActivity.phoneNumber);
        int selectedCount = conversationActivity.getRecipientCount();

        if (1 == selectedCount)
        {
            try
            {
                ContentValues values = new ContentValues();
                values.put("_id", Long.valueOf(conversationActivity.msgId));
                values.put("thread_id", threadId);

                // The message's own address is used for a single recipient shown with group display.
                if (conversationActivity.singleRecipient && conversationActivity.groupSmsDisplay)
                    values.put("address", conversationActivity.messageAddress);
                else
                    values.put("address", conversationActivity.phoneNumber);

                values.put("body", conversationActivity.messageBody);
                values.put("date", Long.valueOf(conversationActivity.messageDate));
                values.put("type", Long.valueOf(conversationActivity.messageType));
                values.put("status", Long.valueOf(conversationActivity.messageStatus));
                // Saved rows are always marked as read.
                values.put("read", 1);
                conversationActivity.resolver.insert(Telephony.Sms.CONTENT_URI, values);
            }
            catch (SQLiteException e)
            {
                success = true;
            }
            catch (Exception e)
            {
                success = false;
            }
        }
        else
        {
            Cursor cursor = conversationActivity.adapter.getCursor();
            // Each item covers a run of consecutive cursor rows as long as the recipient count.
            // For example, item 2 with 3 recipients starts at row 6, and the loop below reads rows
            // 6, 7 and 8.
            int cursorPosition = conversationActivity.itemPosition * conversationActivity.getRecipientCount();
            if (cursor != null && cursor.moveToPosition(cursorPosition))
            {
                int counter = 0, successCount = 0;
                do
                {
                    try
                    {
                        ContentValues values = new ContentValues();
                        // Columns are read by index: 6 is the id, and 1 to 5 are address, body,
                        // date, type and status. The adapter's query has to keep this column
                        // order.
                        values.put("_id", cursor.getLong(6));
                        values.put("thread_id", threadId);
                        values.put("address", cursor.getString(1));
                        values.put("body", cursor.getString(2));
                        values.put("date", cursor.getString(3));
                        values.put("type", cursor.getString(4));
                        values.put("status", cursor.getString(5));
                        values.put("read", 1);
                        conversationActivity.resolver.insert(Telephony.Sms.CONTENT_URI, values);
                        successCount++;
                    }
                    catch (SQLiteException e)
                    {
                        successCount++;
                    }
                    catch (Exception e)
                    {
                        // Do nothing
                    }
                    // The counter stops the loop at the recipient count, and moveToNext also stops
                    // it at the end of the cursor, so fewer rows may be read.
                    counter++;
                }
                while (cursor.moveToNext() && counter < selectedCount);
                // The batch counts as saved if at least one row did. If the cursor is null or the
                // position can't be reached, success is false.
                success = (successCount > 0);
            }
            else
            {
                success = false;
            }
        }

        // Deletion runs only if saving succeeded.
        if (success && conversationActivity.confirmCheckBox != null && conversationActivity.confirmCheckBox.isChecked()) {
            // Deleting by messageId removes only that one favorite entry, even when several rows
            // were saved from the cursor.
            conversationActivity.resolver.delete(ProviderContracts.FavoriteSmsColumns.CONTENT_URI, "_id=" + conversationActivity.messageId, null);
            conversationActivity.loadThreadMessages();
            conversationActivity.notifyDataChanged();
        }
        
        // With a null handler no toast is shown, but the save and any delete have already taken
        // place.
        if (conversationActivity.handler != null) {
            if (success)
                conversationActivity.handler.sendEmptyMessage(0x6007); // saved
            else
                conversationActivity.handler.sendEmptyMessage(0x6008); // save failed
        }
    }
}
