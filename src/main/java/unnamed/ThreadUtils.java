package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * SMS provider helpers that android.provider.Telephony keeps hidden: writing a message row into a
 * box and telling the outgoing boxes apart.
 */
public class ThreadUtils {

    public static final class Sms {
        /**
         * Adds a message to the box at uri (for example content://sms/outbox). A deliveryReport
         * request stores status 32 (pending), otherwise -1 (none). A threadId of 0 or less lets
         * the provider find the thread from the address.
         */
        public static Uri addMessage(ContentResolver resolver, Uri uri, String address,
                String body, String subject, Long date, boolean read, boolean deliveryReport,
                long threadId) {
            ContentValues values = new ContentValues(8);
            values.put("address", address);
            if (date != null) {
                values.put("date", date);
            }
            values.put("read", Integer.valueOf(read ? 1 : 0));
            values.put("subject", subject);
            values.put("body", body);
            if (deliveryReport) {
                values.put("status", Integer.valueOf(32));
            }
            if (threadId > 0L) {
                values.put("thread_id", Long.valueOf(threadId));
            }
            return resolver.insert(uri, values);
        }
    }

    public static final class SmsBox {
        /** True for the boxes of outgoing messages: sent (2), outbox (4), failed (5), queued (6). */
        public static boolean isOutgoing(int box) {
            return box == 2 || box == 4 || box == 5 || box == 6;
        }
    }
}
