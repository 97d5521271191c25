package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The firewall's spam log: every blocked SMS, kept in the app database firewall_log.db, table
 * sms (_id, address, body, date, firewall_log_rule_id, read). Static like FirewallRules: open
 * once, the later calls work on it until close().
 */
public class SmsDao {

    private static final String DB_NAME = "firewall_log.db";
    private static final String TABLE = "sms";

    private static Context appContext;
    private static SQLiteDatabase db;

    private static class LogOpenHelper extends SQLiteOpenHelper {
        LogOpenHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " address TEXT, body TEXT, date INTEGER, firewall_log_rule_id INTEGER,"
                    + " read INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }

    public static synchronized void open(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        database();
    }

    public static synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** The open database; reopened with the last context after a close(). */
    private static synchronized SQLiteDatabase database() {
        if (db == null || !db.isOpen()) {
            db = new LogOpenHelper(appContext).getWritableDatabase();
        }
        return db;
    }

    public static Cursor query(String[] projection, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return database().query(TABLE, projection, selection, selectionArgs, groupBy, having,
                orderBy);
    }

    /** All columns of one logged message. */
    public static Cursor queryById(int id) {
        return database().query(TABLE, null, "_id=?", new String[] {String.valueOf(id)}, null,
                null, null);
    }

    public static int update(String where, String[] whereArgs, ContentValues values) {
        return database().update(TABLE, values, where, whereArgs);
    }

    /** Removes one logged message. */
    public static int deleteMessage(int id) {
        return database().delete(TABLE, "_id=?", new String[] {String.valueOf(id)});
    }

    /** Logs a blocked message as unread; returns its row id, or -1 on failure. */
    public static long logBlocked(String address, String body, long time,
            FirewallRules.FirewallRule rule) {
        ContentValues values = new ContentValues(5);
        values.put("address", address);
        values.put("body", body);
        values.put("date", time);
        values.put("firewall_log_rule_id", rule == null ? 0L : rule.id);
        values.put("read", 0);
        return database().insert(TABLE, null, values);
    }
}
