/*
 * Rebuilds the activity's contact list from its phone numbers, and applies a label picked for one
 * row, when messages reach this handler. Code 24632 matches the numbers against the log contacts
 * provider and adds one item per number. It then marks items that already have a personal label
 * row. Code 24633 writes a label from the message bundle onto the item at the activity's clicked
 * position. Both cases invalidate the adapter before changing the shared contacts list and notify
 * it afterwards.
 */
package com.evteria.walisms.ui.signature;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import cn.com.evteria.walisms.provider.ProviderContracts.LogContactsColumns;
import cn.com.evteria.walisms.provider.ProviderContracts.PersonalLabelColumns;
import com.evteria.walisms.ui.signature.PersonalManageActivity.ContactItem;
import unnamed.NumberNormalizer;

class PersonalManageHandler extends Handler {
    final PersonalManageActivity activity;
    
    PersonalManageHandler(PersonalManageActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case 24632:
            // Runs only when the activity has a numbers list; with none, nothing changes and the
            // adapter is not touched.
            if (activity.numbers != null) {
                activity.adapter.notifyDataSetInvalidated();
                // The activity's builder is shared scratch space, so it is emptied before each
                // clause is built.
                activity.builder.delete(0, activity.builder.length());
                int size = activity.numbers.size();
                // The numbers are bound as arguments; both queries use the same list in the same order
                String[] whereArgs = new String[size];
                for (int i = 0; i < size; ++i) {
                    if (i > 0) {
                        activity.builder.append(" or ");
                    }
                    // Strips spaces, parentheses and hyphens from the stored column before
                    // comparing it with the bound number; two numbers give REPLACE(...)=? or
                    // REPLACE(...)=?.
                    activity.builder.append(
                            "REPLACE(REPLACE(REPLACE(REPLACE(numbers, ' ', ''), '(', ''), ')', ''), '-', '')");
                    activity.builder.append("=?");
                    whereArgs[i] = activity.numbers.get(i);
                }
                final String numberWhere = activity.builder.toString();
                Cursor logCursor = activity.resolver.query(
                        LogContactsColumns.CONTENT_URI, PersonalManageActivity.nameNumberColumns, 
                        numberWhere, whereArgs, null);
                activity.builder.delete(0, activity.builder.length());
                // Uses the size from before any removal, so its placeholder count matches
                // whereArgs even after matched numbers leave the list below.
                for (int i = 0; i < size; ++i) {
                    if (i > 0) {
                        activity.builder.append(" or ");
                    }
                    activity.builder.append("address").append("=?");
                }
                final String addressWhere = activity.builder.toString();
                if (logCursor != null) {
                    while (logCursor.moveToNext()) {
                        String phoneNumber = NumberNormalizer.normalize(logCursor.getString(1));
                        // New numbers become named items and are removed from numbers, so the
                        // fallback loop below does not add them a second time.
                        if (!activity.containsContact(phoneNumber)) {
                            ContactItem item = activity.new ContactItem();
                            item.exists = false;
                            item.phoneNumber = phoneNumber;
                            item.name = logCursor.getString(0);
                            activity.numbers.remove(phoneNumber);
                            activity.contacts.add(item);
                        }
                    }
                    logCursor.close();
                }
                // Numbers left after the log pass become items with a number but no name.
                size = activity.numbers.size();
                for (int i = 0; i < size; ++i) {
                    ContactItem item = activity.new ContactItem();
                    item.exists = false;
                    item.phoneNumber = activity.numbers.get(i);
                    activity.contacts.add(item);
                }
                // Uses whereArgs from before any removal, so labels are looked up for every
                // original number, including those matched in the log.
                Cursor addrCursor = activity.resolver.query(
                        PersonalLabelColumns.CONTENT_URI, PersonalManageActivity.addressNameColumns, 
                        addressWhere, whereArgs, null);
                if (addrCursor != null) {
                    while (addrCursor.moveToNext()) {
                        String number = NumberNormalizer.normalize(addrCursor.getString(0));
                        // Finds the item by its normalized number, gives it the stored label and
                        // marks it as existing.
                        ContactItem item = activity.findContact(number);
                        item.label = addrCursor.getString(1);
                        item.exists = true;
                    }
                    addrCursor.close();
                }
                activity.adapter.notifyDataSetChanged();
            }
            break;
        case 24633:
            activity.adapter.notifyDataSetInvalidated();
            // The label comes from the bundle under this key and goes to the item at
            // clickedPosition, which is then marked as existing.
            String label = msg.getData().getString("cn.com.evteria.walisms.label");
            ContactItem item = activity.contacts.get(activity.clickedPosition);
            item.label = label;
            item.exists = true;
            activity.adapter.notifyDataSetChanged();
        }
    }

}
