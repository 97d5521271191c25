/*
 * Reads every row of the mms-sms canonical-addresses provider on a background thread and records
 * each row's id in the activity's recipientIdsByAddress map. Each address is normalized, then
 * passed through the activity's shared phoneNumberFormatter, and the formatted result becomes the
 * key. Numbers that format the same share one key, and a later row overwrites an earlier one.
 */
package com.evteria.walisms.search;

import android.database.Cursor;
import android.net.Uri;

import unnamed.NumberNormalizer;
import unnamed.SafeResolver;

class CanonicalAddressLoadThread extends Thread {
    final SearchActivity activity;

    CanonicalAddressLoadThread(SearchActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        Cursor cursor = SafeResolver.querySafely(activity.context, activity.contentResolver, 
                Uri.parse("content://mms-sms/canonical-addresses"), null, null, null, null);
        // A null cursor from querySafely means nothing is loaded. The finally block closes the
        // cursor even if a row throws partway through.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long rid = cursor.getLong(0);
                    String address = cursor.getString(1);
                    address = NumberNormalizer.normalize(address);
                    // The key is read back with getNumber right after setNumber, so the
                    // formatter's state only means this address between these two calls.
                    activity.phoneNumberFormatter.setNumber(address);
                    activity.recipientIdsByAddress.put(activity.phoneNumberFormatter.getNumber(), rid);
                }
            } finally {
                cursor.close();
            }
        }
    }
}
