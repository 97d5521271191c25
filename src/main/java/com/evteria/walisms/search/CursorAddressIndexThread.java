/*
 * Walks a caller-supplied cursor from its current position to its end on a background thread and
 * maps each formatted, normalized address to a recipient id in the activity's
 * recipientIdsByAddress. It writes to the same map, and uses the same phoneNumberFormatter, as the
 * canonical-address loader. The cursor is not closed here.
 */
package com.evteria.walisms.search;

import android.database.Cursor;

import unnamed.MessageBodyFormatter;
import unnamed.NumberNormalizer;

class CursorAddressIndexThread extends Thread {
    final SearchActivity activity;
    final Cursor cursor;

    CursorAddressIndexThread(SearchActivity activity, Cursor cursor) {
        super();
        this.activity = activity;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        super.run();
        String address;
        while (cursor.moveToNext()) {
            // Đánh chỉ mục
            String rawAddress = cursor.getString(1);
            address = MessageBodyFormatter.format(activity.context, rawAddress, true);
            // A space in the raw column marks a row with several recipients.
            if (rawAddress.contains(" ")) {
                // Trường hợp có nhiều người nhận
                String[] formattedAddressList = address.split(" ");
                String[] addressList = cursor.getString(1).split(" ");
                int length = formattedAddressList.length;
                int i;
                for (i = 0;i < length;i++) {
                    String s = formattedAddressList[i];
                    s = NumberNormalizer.normalize(s);
                    // setNumber followed by getNumber gives the map key in the formatter's form.
                    activity.phoneNumberFormatter.setNumber(s);
                    activity.recipientIdsByAddress.put(activity.phoneNumberFormatter.getNumber(), Long.parseLong(addressList[i]));
                }
            } else {
                address = NumberNormalizer.normalize(address);
                activity.phoneNumberFormatter.setNumber(address);
                activity.recipientIdsByAddress.put(activity.phoneNumberFormatter.getNumber(), cursor.getLong(1));
            }
        }
    }
}
