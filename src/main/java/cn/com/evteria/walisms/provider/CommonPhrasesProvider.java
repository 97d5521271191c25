package cn.com.evteria.walisms.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Serves commonphrases.db: commonphrases (texts the user keeps to insert into messages) and
 * signpainting (signature pictures), each row a text with its date.
 */
public class CommonPhrasesProvider extends TableProvider {

    public CommonPhrasesProvider() {
        super("cn.com.evteria.walisms.provider.CommonPhrasesProvider",
                new String[] { "commonphrases", "signpainting" });
    }

    @Override
    SQLiteOpenHelper createHelper() {
        return new CommonPhrasesDbHelper(getContext());
    }

    public static class CommonPhrasesDbHelper extends SQLiteOpenHelper {

        public CommonPhrasesDbHelper(Context context) {
            super(context, "commonphrases.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE commonphrases( _id INTEGER PRIMARY KEY, content TEXT, date INTEGER);");
            db.execSQL("CREATE TABLE signpainting( _id INTEGER PRIMARY KEY, content TEXT, date INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
