package cn.com.evteria.area;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies the area data from the raw resources named in AreaManager into the area database.
 * Each raw file is UTF-8 text, one row a line, fields split by ',':
 * mobile prefixes "prefix,area,operator", area codes "code,area", special numbers "number,name".
 * Empty lines and lines starting with '#' are skipped.
 */
public class AreaLoader {
    static final String DB_NAME = "area.db";
    static final String TABLE_MOBILE = "mobile";
    static final String TABLE_CODE = "areacode";
    static final String TABLE_SPECIAL = "special";

    private static AreaDatabase database;

    private final Context context;

    public AreaLoader(Context context) {
        this.context = context;
    }

    static synchronized SQLiteDatabase openDatabase(Context context) {
        if (database == null) {
            database = new AreaDatabase(context.getApplicationContext());
        }
        return database.getWritableDatabase();
    }

    /** True when the area database already holds mobile prefixes and area codes. */
    public boolean isLoaded() {
        SQLiteDatabase db = openDatabase(context);
        return count(db, TABLE_MOBILE) > 0 && count(db, TABLE_CODE) > 0;
    }

    /** Replaces the database content with the rows of the raw resources. */
    public synchronized void load() {
        AreaManager manager = AreaManager.getInstance();
        SQLiteDatabase db = openDatabase(context);
        db.beginTransaction();
        try {
            db.delete(TABLE_MOBILE, null, null);
            db.delete(TABLE_CODE, null, null);
            db.delete(TABLE_SPECIAL, null, null);
            loadFile(db, manager.getMobileResId(), TABLE_MOBILE, new String[] {"prefix", "area", "operator"});
            loadFile(db, manager.getCodeResId(), TABLE_CODE, new String[] {"code", "area"});
            loadFile(db, manager.getSpecialResId(), TABLE_SPECIAL, new String[] {"number", "name"});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void loadFile(SQLiteDatabase db, int resId, String table, String[] columns) {
        if (resId == 0) {
            return;
        }
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split(",");
                if (fields.length < 2) {
                    continue;
                }
                ContentValues values = new ContentValues(columns.length);
                for (int i = 0; i < columns.length && i < fields.length; i++) {
                    values.put(columns[i], fields[i].trim());
                }
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static int count(SQLiteDatabase db, String table) {
        Cursor cursor = db.query(table, new String[] {"count(*)"}, null, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static class AreaDatabase extends SQLiteOpenHelper {
        AreaDatabase(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_MOBILE + " (prefix TEXT PRIMARY KEY, area TEXT, operator TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_CODE + " (code TEXT PRIMARY KEY, area TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_SPECIAL + " (number TEXT PRIMARY KEY, name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
