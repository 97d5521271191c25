package com.evteria.walisms.favority;

import android.content.DialogInterface;
import android.database.Cursor;

import cn.com.evteria.walisms.provider.ProviderContracts;

import java.util.ArrayList;

/**
 * A single delete or a delete-all removes the row whose _id is messageId, using token 4099.
 * Otherwise the listener records the cursor positions of the current page and refreshes the
 * selection.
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
            if (activity.deleteAll || (!activity.deleteAll && activity.deleteSingle)) {
                // With only one list row left, the delete empties the list, so everything counts
                // as selected.
                if (1 == adapter.getCount()) {
                    activity.allSelected = true;
                }
                String where = "_id=" + activity.messageId;
                activity.queryHandler.startDelete(4099, null, ProviderContracts.FavoriteSmsColumns.CONTENT_URI, where, null);
            } else {
                final int maxPage = activity.selectedIds.length;
                if (activity.selectedPositions == null) {
                    activity.selectedPositions = new ArrayList<Integer>(maxPage);
                } else {
                    activity.selectedPositions.clear();
                }

                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    for (int i = 0; i < maxPage; i++) {
                        // A page holds selectedIds.length rows. For example, 10 ids at pageOffset
                        // 2 cover rows 20 to 29, and rows past the end of the cursor are skipped.
                        if (cursor.moveToPosition(i + activity.pageOffset * maxPage)) {
                            activity.selectedPositions.add(i + activity.pageOffset * maxPage);
                        }
                    }

                    activity.lastPosition = -1;

                    if (1 == adapter.getCount()) {
                        activity.allSelected = true;
                    }

                    activity.refreshSelection();
                }
            }
        }
    }
}
