/*
 * Stand-in for two Android platform providers Robolectric does not have: the call log (authority
 * call_log, content://call_log/calls) and the SIM phone book (authority icc, content://icc/adn). A small
 * SQLite-backed ContentProvider doing real queries; as the platform's providers of that era did, the
 * selection is wrapped in parentheses.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class PhoneStandIn extends ContentProvider {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 0, name TEXT,"
                + " numbertype INTEGER, numberlabel TEXT)");
        db.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, emails TEXT)");
        return true;
    }

    /** Adds a call (type 1 incoming, 2 outgoing, 3 missed) as the phone app would; returns its id. */
    public long addCall(String number, String cachedName, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", cachedName);
        v.put("date", date);
        v.put("type", type);
        return db.insert("calls", null, v);
    }

    /** Adds a phone-book entry to the SIM; returns its id. */
    public long addSimContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("number", number);
        return db.insert("adn", null, v);
    }

    private static String table(Uri uri) {
        return "icc".equals(uri.getAuthority()) ? "adn" : "calls";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM "
                + table(uri) + (TextUtils.isEmpty(where) ? "" : " WHERE (" + where + ")")
                + (TextUtils.isEmpty(order) ? "" : " ORDER BY " + order);
        return db.rawQuery(sql, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return db.update(table(uri), values, where, args);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return db.delete(table(uri), where, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
