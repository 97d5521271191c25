/*
 * Caches contact bitmaps by contact id through a lazily created singleton. On a hit, getPhoto
 * returns the bitmap from the WeakHashMap. On a miss, it loads through ContactUtils with a
 * contacts URI chosen by API level, falls back to drawables named in ResourceConfig, and stores
 * the result. The map may drop entries whose Long keys are no longer strongly referenced, and such
 * photos are loaded again.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.WeakHashMap;

public class ContactPhotoCache {
    private static ContactPhotoCache instance;

    // Contact photos
    private WeakHashMap<Long, Bitmap> bitmaps = new WeakHashMap<Long, Bitmap>(16);

    private int apiLevel = SdkVersion.getLevel();

    private ContactPhotoCache() {
    }

    public static ContactPhotoCache getInstance() {
        if (instance == null) {
            instance = new ContactPhotoCache();
        }

        return instance;
    }

    public Bitmap getPhoto(Context context, long contactId) {
        if (bitmaps == null) {
            bitmaps = new WeakHashMap<Long, Bitmap>(16);
        }
        Bitmap bitmap = bitmaps.get(contactId);
        if (bitmap == null) {
            // Otherwise load the image.
            int default_id = ResourceConfig.getInstance(context.getApplicationContext()).getDrawableId("ic_contact_picture");
            // Positive ids load the contact's own photo, using the people URI at API level 4 or
            // below and the contacts URI above it; a null result falls back to the default
            // picture. Id -1 gets the group picture, and any other non-positive id gets the
            // default.
            if (contactId > 0) {
                bitmap = ContactUtils.loadContactPhoto(context,
                                (apiLevel <= 4)? ContentUris.withAppendedId(Uri.parse("content://contacts/people"), contactId)
                                        :ContentUris.withAppendedId(Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"), contactId),
                        default_id, null, apiLevel);
                if( null == bitmap) {
                    bitmap = ContactUtils.loadContactPhoto(context, null, default_id, null, apiLevel);
                }
            } else {
                if (-1 == contactId) {
                    bitmap =  ContactUtils.loadContactPhoto(context, null, ResourceConfig.getInstance(context.getApplicationContext()).getDrawableId("ic_groups_picture"), null, apiLevel);
                } else {
                    bitmap =  ContactUtils.loadContactPhoto(context, null, default_id, null, apiLevel);
                }
            }
            // The result is stored even when null, and a null entry is loaded again on the next
            // call.
            bitmaps.put(contactId, bitmap);
        }
        return bitmap;
    }

    public void clearCache() {
        bitmaps.clear();
    }
}
