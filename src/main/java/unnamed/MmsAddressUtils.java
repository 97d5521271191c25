package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Reads the addresses stored with an MMS (content://mms/&lt;id&gt;/addr).
 */
public class MmsAddressUtils {
    /** PDU header codes of the address rows: From and To. */
    private static final int FROM = 137;
    private static final int TO = 151;

    private static String addresses(Context context, String messageId, int type) {
        Uri uri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId)
                .appendPath("addr").build();
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "address" },
                "type=?", new String[] { String.valueOf(type) }, null);
        if (cursor == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (address == null || address.length() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(address);
            }
        } finally {
            cursor.close();
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * The recipients of the message (a draft's addresses), joined by spaces, or null when it has
     * none.
     */
    public static String getAddress(Context context, String messageId) {
        return addresses(context, messageId, TO);
    }

    /** The sender of a received message, or null. */
    public static String getFrom(Context context, long messageId) {
        return addresses(context, String.valueOf(messageId), FROM);
    }
}
