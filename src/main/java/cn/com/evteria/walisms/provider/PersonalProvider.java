/*
 * Serves two tables of a local SQLite file, vipcontacts and personallabel, through the content
 * provider API. Each entry point runs the URI through the shared static UriMatcher and picks the
 * table from the matched code. For the numbered single-row codes it also turns the trailing number
 * into an _id condition joined to any caller selection. onCreate must run first, because every
 * other method works through dbHelper. Writes notify the content resolver and queries register for
 * those notices, so open cursors learn of changes.
 */
package cn.com.evteria.walisms.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class PersonalProvider extends ContentProvider {

	/**
	 * Shared by all instances; it is built once in the static block below before any method can
	 * run, and only read afterwards.
	 */
	private static final UriMatcher uriMatcher;

	/**
	 * Reassigned on every call from dbHelper; SQLiteOpenHelper caches its open database, so
	 * repeated calls return the same connection.
	 */
	private SQLiteDatabase database;
	private PersonalDbHelper dbHelper;

	// 1: all vip contacts, 2: single vip contact, 3: all labels, 4: single label
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.PersonalProvider",
						"vipcontacts",
						1);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.PersonalProvider",
						"vipcontacts/#",
						2);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.PersonalProvider",
						"personallabel",
						3);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.PersonalProvider",
						"personallabel/#",
						4);
	}

	/**
	 * Returns the number of rows removed. For .../PersonalProvider/vipcontacts/7 with selection
	 * "address=?", the path segments are vipcontacts and 7. The where clause therefore becomes
	 * "_id=7 AND (address=?)", and selectionArgs still bind to the caller's placeholders.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();

		int count;
		StringBuilder sb;

		switch (uriMatcher.match(uri)) {
		case 1:
			count = database.delete(
					"vipcontacts", selection,
					selectionArgs);
			break;
		case 2:
			sb = new StringBuilder();
			sb.append(BaseColumns._ID).append('=')
					.append(uri.getPathSegments().get(1));
			// The caller's clause is wrapped in parentheses so that an OR inside it cannot widen
			// the match beyond the single _id.
			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.delete(
					"vipcontacts", sb.toString(),
					selectionArgs);

			break;
		case 3:
			count = database.delete(
					"personallabel", selection,
					selectionArgs);

			break;
		case 4:
			sb = new StringBuilder();
			sb.append(BaseColumns._ID).append('=')
					.append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database
					.delete("personallabel",
							sb.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the URI exactly as given, even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Unmatched URIs throw instead of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		String r;
		switch (uriMatcher.match(uri)) {
		case 1:
			r = "vnd.android.cursor.dir/cn.com.evteria.walisms.vipcontacts";
			break;
		case 2:
			r = "vnd.android.cursor.item/cn.com.evteria.walisms.vipcontacts";
			break;
		case 3:
			r = "vnd.android.cursor.dir/cn.com.evteria.walisms.personallabel";
			break;
		case 4:
			r = "vnd.android.cursor.item/cn.com.evteria.walisms.personallabel";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return r;
	}

	/**
	 * Only the whole-table codes 1 and 3 accept inserts; item URIs such as vipcontacts/5 fall to
	 * default and throw. Null values skip the database and return null. SQLiteDatabase.insert
	 * reports failure as -1, so a row id above zero is the success test. For example, a
	 * personallabel row with an address already stored breaks UNIQUE(address), gets -1, and ends
	 * in SQLException.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertedRow = null;
		if (values != null) {
			database = dbHelper.getWritableDatabase();
			long rowId;

			ContentResolver resolver = getContext().getContentResolver();
			switch (uriMatcher.match(uri)) {
			case 1:
				rowId = database.insert("vipcontacts", null, values);
				if (rowId > 0) {
					insertedRow = ContentUris.withAppendedId(
							ProviderContracts.VipContactsColumns.CONTENT_URI,
							rowId);
					resolver.notifyChange(insertedRow, null);
				}
				break;
			case 3:
				rowId = database.insert("personallabel", null, values);
				if (rowId > 0) {
					insertedRow = ContentUris.withAppendedId(
							ProviderContracts.PersonalLabelColumns.CONTENT_URI,
							rowId);
					resolver.notifyChange(insertedRow, null);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			if (insertedRow != null) {
				return insertedRow;
			}
			throw new SQLException("Failed to insert row into " + uri);
		}
		return insertedRow;
	}

	/**
	 * Only builds the helper; no database file is opened here, so that cost lands on the first
	 * query or write.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new PersonalDbHelper(getContext());
		return dbHelper != null;
	}

	/**
	 * Builds the where clause the same way as delete, then reads from the readable database. A
	 * null projection returns all columns.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tableName;
		StringBuilder sb = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			tableName = "vipcontacts";
			break;
		case 2:
			tableName = "vipcontacts";
			sb = new StringBuilder();
			sb.append(BaseColumns._ID).append('=')
					.append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			break;
		case 3:
			tableName = "personallabel";
			break;
		case 4:
			tableName = "personallabel";
			sb = new StringBuilder();
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		database = dbHelper.getReadableDatabase();
		Cursor c;
		if (sb != null) {
			c = database.query(tableName, projection, sb.toString(),
					selectionArgs, null, null, sortOrder);
		} else {
			c = database.query(tableName, projection, selection, selectionArgs,
					null, null, sortOrder);
		}
		if (c != null) {
			// Registers the cursor on the request URI, so the notifyChange calls in insert, update
			// and delete reach it.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int count;
		StringBuilder sb;

		switch (uriMatcher.match(uri)) {
		case 1:
			count = database.update("vipcontacts", values, selection, selectionArgs);
			break;
		case 2:
			sb = new StringBuilder();
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.update("vipcontacts", values, sb.toString(), selectionArgs);
			break;
		case 3:
			count = database.update("personallabel",values, selection, selectionArgs);
			break;
		case 4:
			sb = new StringBuilder();
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.update("personallabel",
					values, sb.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Owns personal.db at schema version 1; the first open call creates the tables.
	 */
	public static class PersonalDbHelper extends SQLiteOpenHelper {

		public PersonalDbHelper(Context context) {
			super(context, "personal.db", null,
					1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE vipcontacts( _id INTEGER PRIMARY KEY, address TEXT, thread_id INTEGER,  data1 TEXT, data2 INTEGER);");
			// UNIQUE(address) allows at most one label row per address; vipcontacts has no such
			// limit.
			db.execSQL("CREATE TABLE personallabel( _id INTEGER PRIMARY KEY, address TEXT, name Text, data1 TEXT, data2 INTEGER, UNIQUE(address));");
		}

		/**
		 * Any version change drops both tables and recreates them empty, so all stored rows are
		 * lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS vipcontacts");
			db.execSQL("DROP TABLE IF EXISTS personallabel");
			onCreate(db);
		}

	}

}
