/*
 * Serves the style and schedule tables of a local style.db SQLite file through the content
 * provider API. A shared static UriMatcher picks the table, and numbered URIs add an _id condition
 * to the caller's selection. Writes notify the content resolver, while query cursors listen on the
 * request URI. onCreate only builds the helper, so the file is opened, created or upgraded on the
 * first read or write. StyleDbHelper's version number decides whether onUpgrade adds one table or
 * rebuilds both.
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

public class StyleProvider extends ContentProvider {

	/**
	 * Filled once in the static block before any instance runs. Codes 2 and 4 use the # wildcard,
	 * so only a numeric last segment matches those patterns.
	 */
	private static final UriMatcher uriMatcher;

	private SQLiteDatabase database;
	private StyleDbHelper dbHelper;

	// 1: all styles, 2: single style, 3: all schedules, 4: single schedule
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.StyleProvider",
						"style",
						1);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.StyleProvider",
						"style/#",
						2);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.StyleProvider",
						"schedule",
						3);
		uriMatcher
				.addURI(
						"cn.com.evteria.walisms.provider.StyleProvider",
						"schedule/#",
						4);
	}

	/**
	 * Returns the number of rows removed. For .../schedule/9 with selection "status=?", the clause
	 * becomes "_id=9 AND (status=?)". On a whole-table URI with no selection, every row is
	 * removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();

		int count;
		StringBuilder sb;

		switch (uriMatcher.match(uri)) {
		case 1:
			count = database.delete("style", selection,
					selectionArgs);
			break;
		case 2:
			sb = new StringBuilder(128);
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(selection)) {
				// Parentheses keep an OR in the caller's clause from reaching rows with other ids.
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.delete("style",
					sb.toString(), selectionArgs);
			break;
		case 3:
			count = database.delete("schedule",
					selection, selectionArgs);
			break;
		case 4:
			sb = new StringBuilder(128);
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.delete("schedule",
					sb.toString(), selectionArgs);

			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies on the URI as given, even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Unmatched URIs throw instead of returning null, so a wrong path surfaces as an error.
	 */
	@Override
	public String getType(Uri uri) {
		String r;
		switch (uriMatcher.match(uri)) {
		case 1:
			r = "vnd.android.cursor.dir/cn.com.evteria.walisms.style";
			break;
		case 2:
			r = "vnd.android.cursor.item/cn.com.evteria.walisms.style";
			break;
		case 3:
			r = "vnd.android.cursor.dir/cn.com.evteria.walisms.schedule";
			break;
		case 4:
			r = "vnd.android.cursor.item/cn.com.evteria.walisms.schedule";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return r;
	}

	/**
	 * Accepts only codes 1 and 3; item URIs throw. Null values return null without touching the
	 * database. A row id of -1 from SQLiteDatabase.insert marks failure and leads to SQLException.
	 * This includes a style row whose package_name is already stored, which UNIQUE(package_name)
	 * blocks.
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
				rowId = database.insert("style", null,
						values);
				if (rowId > 0) {
					// Observers are notified on the new row's URI, not on the table URI.
					insertedRow = ContentUris.withAppendedId(ProviderContracts.StyleColumns.CONTENT_URI, rowId);
					resolver.notifyChange(insertedRow, null);
				}
				break;
			case 3:
				rowId = database.insert("schedule",
						null, values);
				if (rowId > 0) {
					insertedRow = ContentUris.withAppendedId(
							ProviderContracts.ScheduleColumns.CONTENT_URI, rowId);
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

	@Override
	public boolean onCreate() {
		dbHelper = new StyleDbHelper(getContext());
		return dbHelper != null;
	}
	
	/**
	 * Builds the where clause the same way as delete and reads from the readable database. A null
	 * projection returns all columns, and a null sortOrder leaves the order to SQLite.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String tableName;
		StringBuilder sb = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			tableName = "style";
			break;
		case 2:
			tableName = "style";
			sb = new StringBuilder(128);
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			break;
		case 3:
			tableName = "schedule";
			break;
		case 4:
			tableName = "schedule";
			sb = new StringBuilder(128);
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
			// Lets the cursor receive the notifyChange calls made by insert, update and delete.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * Returns the number of changed rows and notifies on the given URI even when that count is
	 * zero.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		int count;
		StringBuilder sb;

		switch (uriMatcher.match(uri)) {
		case 1:
			count = database.update("style", values,
					selection, selectionArgs);
			break;
		case 2:
			sb = new StringBuilder(128);
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.update("style", values,
					sb.toString(), selectionArgs);
			break;
		case 3:
			count = database.update("schedule", values,
					selection, selectionArgs);
			break;
		case 4:
			sb = new StringBuilder(128);
			sb.append(BaseColumns._ID).append('=').append(uri.getPathSegments().get(1));

			if (!TextUtils.isEmpty(selection)) {
				sb.append(" AND (").append(selection).append(')');
			}
			count = database.update("schedule", values,
					sb.toString(), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Passes version 3 to SQLiteOpenHelper, which compares it with the version stored in style.db
	 * to choose between onCreate and onUpgrade.
	 */
	public static class StyleDbHelper extends SQLiteOpenHelper {
		public StyleDbHelper(Context context) {
			super(context, "style.db", null,
					3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// UNIQUE(package_name) limits the style table to one row per package name.
			db.execSQL("Create table style( _id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, package_name TEXT, package_url TEXT, package_size INTEGER default '0', package_install_status INTEGER, local INTEGER default '0', image_name TEXT, image_url TEXT, image_size INTEGER default '0', image_download INTEGER default '0', pay INTEGER default '1', update_time INTEGER, click INTEGER default '1', data1 INTEGER, data2 TEXT, UNIQUE(package_name) );");
			db.execSQL("Create table schedule( _id INTEGER PRIMARY KEY, address TEXT, task TEXT, date INTEGER, status INTEGER default '0', type INTEGER default '0', peroid INTEGER default '0', period_type INTEGER default '0', attachment TEXT, notify INTEGER default '0', message_id notify INTEGER default '0', data1 INTEGER, data2 TEXT );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// version 2 only lacks the schedule table
			if(2 == oldVersion && 3 == newVersion){
				// Uses the same statement as onCreate. The two must change together, or databases
				// upgraded from version 2 and new installs end up with different schedule tables.
				db.execSQL("Create table schedule( _id INTEGER PRIMARY KEY, address TEXT, task TEXT, date INTEGER, status INTEGER default '0', type INTEGER default '0', peroid INTEGER default '0', period_type INTEGER default '0', attachment TEXT, notify INTEGER default '0', message_id notify INTEGER default '0', data1 INTEGER, data2 TEXT );");
			}else{
				// Covers every other version pair. For example, going from 1 to 3 drops both
				// tables and rebuilds them empty, losing stored styles and schedules.
				db.execSQL("DROP TABLE IF EXISTS style");
				db.execSQL("DROP TABLE IF EXISTS schedule");
				onCreate(db);
			}
		}
	}
}
