package cn.com.evteria.walisms.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Base of the app providers that serve whole tables of one database: path "table" is the table,
 * "table/#" one row of it, as PersonalProvider does for its tables.
 */
abstract class TableProvider extends ContentProvider {

    private final String authority;
    private final String[] tables;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper dbHelper;

    TableProvider(String authority, String[] tables) {
        this.authority = authority;
        this.tables = tables;
        // code 2*i: table i, 2*i+1: one row of table i
        for (int i = 0; i < tables.length; i++) {
            uriMatcher.addURI(authority, tables[i], 2 * i);
            uriMatcher.addURI(authority, tables[i] + "/#", 2 * i + 1);
        }
    }

    abstract SQLiteOpenHelper createHelper();

    @Override
    public boolean onCreate() {
        dbHelper = createHelper();
        return true;
    }

    private int match(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The selection of a row URI limited to its id; the caller's selection is kept in brackets. */
    private static String rowSelection(Uri uri, int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(BaseColumns._ID).append('=').append(ContentUris.parseId(uri));
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        return (code % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + "cn.com.evteria.walisms." + tables[code / 2];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(tables[code / 2], projection, rowSelection(uri, code, selection),
                selectionArgs, null, null, sortOrder);
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code % 2 != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (values == null) {
            values = new ContentValues();
        }
        long rowId = dbHelper.getWritableDatabase().insert(tables[code / 2], null, values);
        if (rowId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        Uri row = ContentUris.withAppendedId(Uri.parse("content://" + authority + "/" + tables[code / 2]), rowId);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = dbHelper.getWritableDatabase().delete(tables[code / 2],
                rowSelection(uri, code, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = dbHelper.getWritableDatabase().update(tables[code / 2], values,
                rowSelection(uri, code, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
