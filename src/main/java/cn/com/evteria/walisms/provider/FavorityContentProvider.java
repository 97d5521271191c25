package cn.com.evteria.walisms.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Serves the favourites of fsms.db (the file the favourites backup copies): folder (the
 * folders, with name and lock mode), fsms (the saved messages of each folder) and fconversation
 * (one summary row per folder and thread, kept by FavoriteHelper).
 */
public class FavorityContentProvider extends TableProvider {

    public FavorityContentProvider() {
        super("cn.com.evteria.walisms.provider.FavorityContentProvider",
                new String[] { "folder", "fconversation", "fsms" });
    }

    @Override
    SQLiteOpenHelper createHelper() {
        return new FavorityDbHelper(getContext());
    }

    public static class FavorityDbHelper extends SQLiteOpenHelper {

        public FavorityDbHelper(Context context) {
            super(context, "fsms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE folder( _id INTEGER PRIMARY KEY, folder_name TEXT, folder_secure_mode INTEGER default '0');");
            db.execSQL("CREATE TABLE fconversation( _id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, thread_id INTEGER, status INTEGER default '-1', msg_count INTEGER default '0', type INTEGER, msg_id INTEGER, favority_id INTEGER, read INTEGER default '1');");
            db.execSQL("CREATE TABLE fsms( _id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, type INTEGER, status INTEGER default '-1', msg_id INTEGER, thread_id INTEGER, favority_id INTEGER, read INTEGER default '1');");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
