/*
 * Receives the results of the conversation screen's asynchronous ContentResolver deletes and
 * queries and drives FavorityConversationActivity through a weak reference, doing nothing further
 * once that activity is gone. The delete token chooses the follow-up: continue a queued delete, or
 * update the favourite state and then reload or finish. A non-empty query result has its
 * day-boundary rows marked in the activity's selected items before the adapter gets it; an empty
 * one closes the screen.
 */
package com.evteria.walisms.favority;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/* 异步查询数据库 */
class FavorityQueryHandler extends AsyncQueryHandler {
    private final WeakReference<FavorityConversationActivity> activityRef;

    public FavorityQueryHandler(Context context) {
        super(context.getContentResolver());
        activityRef = new WeakReference<FavorityConversationActivity>((FavorityConversationActivity) context);
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        final FavorityConversationActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        switch (token) {
            // Each finished delete in a multi-row sequence hands control back to
            // deleteNextMessage() for the next queued row.
            case 4102:
                activity.deleteNextMessage();
                break;
            // Whole-thread delete: update the favourite state and reload the list.
            case 4100: {
                activity.removeFromFavority();
                activity.loadThreadMessages();
                break;
            }
            // Single-row delete: finish instead of reloading when the activity reports that this
            // removed its last row.
            case 4099: {
                activity.removeFromFavority();
                if (!activity.shouldFinishOnDelete()) {
                    activity.loadThreadMessages();
                } else {
                    activity.clearAndFinish();
                }
                break;
            }
        }
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        FavorityConversationActivity activity = activityRef.get();
        // Results that arrive after the activity is gone or finishing are closed instead of shown.
        if (activity != null && !activity.isFinishing()) {
            FavorityConversationAdapter adapter = activity.getAdapter();
            if (adapter != null && cursor != null && cursor.getCount() > 0) {
                // Data is present, so from now on the adapter may report empty again.
                adapter.setEmptyHidden(false);

                // The activity's own list is cleared and refilled, so the adapter sees the new
                // header positions.
                ArrayList<Integer> positions = activity.getSelectedItems();
                positions.clear();
                int p = 0;
                // One list row stands for span cursor rows, so the scan steps by span and records
                // list positions (cursor row / span), which the adapter compares with.
                int span = activity.getRecipientCount();

                Calendar calendar = Calendar.getInstance();
                int year = -1;
                int day = -1;

                // Visits the first cursor row of each list row: with span 2, rows 0, 2, 4 are read
                // and list positions 0, 1, 2 recorded.
                while (cursor.moveToPosition(p)) {
                    long timeInMills = cursor.getLong(3);
                    // Times below 10,000,000,000 are multiplied by 1000 before use as
                    // milliseconds, e.g. 1,500,000,000 becomes 1,500,000,000,000.
                    if (timeInMills < 10000000000L) {
                        timeInMills *= 1000L;
                    }
                    calendar.setTimeInMillis(timeInMills);
                    int nY = calendar.get(Calendar.YEAR);
                    int nD = calendar.get(Calendar.DAY_OF_YEAR);

                    // A row gets a date header when its day of year or its year differs from the
                    // previous scanned row; the year check catches the same day number in another
                    // year. The first row always qualifies because day starts at -1.
                    if (nD != day) {
                        positions.add(p / span);
                        year = nY;
                        day = nD;
                    } else if (nY != year) {
                        positions.add(p / span);
                        year = nY;
                        day = nD;
                    }

                    p += span;
                }

                // changeCursor() also closes the cursor the adapter held before.
                adapter.changeCursor(cursor);
            } else {
                // An empty or missing result closes the screen.
                if (cursor != null) {
                    cursor.close();
                }
                activity.finish();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Progress is hidden on every path that still has an activity, finishing or not.
        if (activity != null) {
            activity.hideProgress();
        }
    }

}
