/*
 * Turns messages posted to the conversation screen's handler into UI updates on the handler's
 * thread. Save results show a short toast, while contact name, phone area and contact photo
 * results update the header. Results arrive as message codes, with their values in the message's
 * data bundle under fixed keys, and unknown codes are ignored.
 */
package com.evteria.walisms.favority;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import unnamed.ContactPhotoCache;

class ConversationHandler extends Handler {
    final FavorityConversationActivity conversationActivity;

    ConversationHandler(FavorityConversationActivity activity) {
        conversationActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what)
        {
        default:
            break;

        case 0x6007: // saved
            Toast.makeText(conversationActivity.context, 2131362264, Toast.LENGTH_SHORT).show();
            break;

        case 0x6008: // save failed
            Toast.makeText(conversationActivity.context, 2131362265, Toast.LENGTH_SHORT).show();
            break;

        case 0x604F: // contact name resolved
            Bundle data = msg.getData();
            // A missing CONTACT_NAME key gives null, which is passed to updateContactName
            // unchanged.
            String contact = data.getString("CONTACT_NAME");
            conversationActivity.updateContactName(contact);
            break;

        case 0x6050: // phone area resolved
            String area = msg.getData().getString("area");
            // The area is added in parentheses only if area display is on and the text is not
            // blank. For example, number 5551234 with area X shows as 5551234(X). In every other
            // case the number view is left as it is.
            if (conversationActivity.showArea && area != null && area.trim().length() > 0)
                conversationActivity.numberView.setText(conversationActivity.phoneNumber + "(" + area + ")");
            break;

        case 0x6051: // contact photo resolved
            if (conversationActivity.showContactPhoto)
            {
                ContactPhotoCache photoCache = ContactPhotoCache.getInstance();
                // Bundle.getLong returns 0 when the key is missing, so a missing id falls through
                // to the group or default picture branch below.
                long personId = msg.getData().getLong("person_id");
                // A positive person id loads that contact's photo. Otherwise key -1 (the group
                // picture) is used for a group and 0 (the default picture) for one recipient.
                if (personId > 0L) {
                    Bitmap bitmap = photoCache.getPhoto(conversationActivity.context, personId);
                    conversationActivity.photoView.setImageBitmap(bitmap);
                } else if (!conversationActivity.singleRecipient) {
                    Bitmap bitmap = photoCache.getPhoto(conversationActivity.context, -1L);
                    conversationActivity.photoView.setImageBitmap(bitmap);
                } else {
                    Bitmap bitmap = photoCache.getPhoto(conversationActivity.context, 0L);
                    conversationActivity.photoView.setImageBitmap(bitmap);
                }
            }
            break;
        }
    }
}
