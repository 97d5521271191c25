package com.evteria.walisms.favority;

import android.content.DialogInterface;
import android.database.Cursor;

import cn.com.evteria.walisms.provider.ProviderContracts;

import java.util.ArrayList;

/**
 * With group display or a single recipient, the row whose _id is messageId is removed with token
 * 4099. Otherwise the listener queues the cursor rows of the pressed list row (one per recipient)
 * and starts deleting them.
 */
class DeleteSelectedListener implements DialogInterface.OnClickListener {
    final FavorityConversationActivity activity;

    DeleteSelectedListener(FavorityConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final FavorityConversationAdapter adapter = activity.adapter;
        if (adapter != null) {
            if (activity.groupSmsDisplay || (!activity.groupSmsDisplay && activity.singleRecipient)) {
                // With only one list row left, the delete empties the list, so everything counts
                // as selected.
                if (1 == adapter.getCount()) {
                    activity.deleteFinishes = true;
                }
                String where = "_id=" + activity.messageId;
                activity.queryHandler.startDelete(4099, null, ProviderContracts.FavoriteSmsColumns.CONTENT_URI, where, null);
            } else {
                final int maxPage = activity.addresses.length;
                if (activity.pendingDeletePositions == null) {
                    activity.pendingDeletePositions = new ArrayList<Integer>(maxPage);
                } else {
                    activity.pendingDeletePositions.clear();
                }

                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    for (int i = 0; i < maxPage; i++) {
                        // A list row holds addresses.length cursor rows, one per recipient. For
                        // example, 3 recipients at itemPosition 2 cover rows 6 to 8, and rows past
                        // the end of the cursor are skipped.
                        if (cursor.moveToPosition(i + activity.itemPosition * maxPage)) {
                            activity.pendingDeletePositions.add(i + activity.itemPosition * maxPage);
                        }
                    }

                    activity.deletePosition = -1;

                    if (1 == adapter.getCount()) {
                        activity.deleteFinishes = true;
                    }

                    activity.deleteNextMessage();
                }
            }
        }
    }
}
