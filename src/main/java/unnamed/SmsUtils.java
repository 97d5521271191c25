package unnamed;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.drarivik.kinghelper.firewall.core.SmsInterceptor;

/**
 * Runs the firewall over SMS rows already stored in the system provider.
 */
public class SmsUtils {

    /**
     * The rule the current row of a content://sms cursor falls under, or null when the firewall
     * lets it through.
     */
    public static FirewallRules.FirewallRule parse(Context context, Cursor cursor) {
        String address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.ADDRESS));
        String body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.BODY));
        return new SmsInterceptor().findMatchingRule(context, address, body);
    }

    /**
     * Moves the current row into the spam log under the given rule: it is logged with its sender,
     * text, date and read state, then deleted from the system provider.
     */
    public static void apply(Context context, Cursor cursor, FirewallRules.FirewallRule rule) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID));
        String address = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.ADDRESS));
        String body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.BODY));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.DATE));
        int readColumn = cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ);
        int read = readColumn < 0 ? 0 : cursor.getInt(readColumn);

        SmsDao.open(context.getApplicationContext());
        long logId = SmsDao.logBlocked(address, body, date, rule);
        if (logId < 0) {
            return;
        }
        if (read != 0) {
            ContentValues values = new ContentValues(1);
            values.put("read", read);
            SmsDao.update("_id=?", new String[] {String.valueOf(logId)}, values);
        }
        context.getContentResolver().delete(
                ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id), null, null);
    }
}
