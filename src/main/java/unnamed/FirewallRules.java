package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The firewall's rule store. The user's lists live in the app database firewall_rules.db, table
 * rules: list type 2 is the black list, 1 the white list. The rule library (keyword and sender
 * rules) is the file firewall_sys_rules.db, whose path the firewall settings give
 * (GlobalHolder.getInstance().getLabel), table rules: match_type 1 tests the sender, 2 the body,
 * each pattern a regular expression.
 */
public class FirewallRules {

    public static final int TYPE_WHITE = 1;
    public static final int TYPE_BLACK = 2;

    /** Rule match types: against the sender number or against the message body. */
    public static final int MATCH_NUMBER = 1;
    public static final int MATCH_BODY = 2;

    /** Action of every rule that blocks a message. */
    public static final int ACTION_BLOCK = 3;

    private static final String DB_NAME = "firewall_rules.db";
    private static final String TABLE = "rules";

    private static Context appContext;
    private static SQLiteDatabase db;

    /**
     * One firewall rule: a matched list entry or library rule. Rows of query() give id, name and
     * number through fromCursor.
     */
    public static class FirewallRule {
        public long id;
        public int action;
        public String title;
        public String pattern;
        public int matchType;
        public String summary;
        public int level;
        public String name;
        public String number;

        public FirewallRule() {
        }

        /** Reads the current row of a cursor from query(type, order). */
        public static FirewallRule fromCursor(Cursor cursor) {
            FirewallRule rule = new FirewallRule();
            rule.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            rule.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            rule.number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            rule.title = rule.name;
            rule.pattern = rule.number;
            rule.matchType = MATCH_NUMBER;
            rule.action = ACTION_BLOCK;
            rule.level = 1;
            return rule;
        }

        @Override
        public String toString() {
            return "FirewallRule[id=" + id + ", title=" + title + ", pattern=" + pattern
                    + ", matchType=" + matchType + ", level=" + level + "]";
        }
    }

    private static class RulesOpenHelper extends SQLiteOpenHelper {
        RulesOpenHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " type INTEGER NOT NULL, number TEXT NOT NULL, name TEXT,"
                    + " status INTEGER DEFAULT 1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        }
    }

    /** Opens the store; the later calls work on it until close(). Opening twice is harmless. */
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
            db = new RulesOpenHelper(appContext).getWritableDatabase();
        }
        return db;
    }

    /** Whether the list of the given type holds the number. */
    public static boolean contains(String number, int type) {
        if (number == null) {
            return false;
        }
        Cursor c = database().query(TABLE, new String[] {"_id"}, "type=? AND number=?",
                new String[] {String.valueOf(type), number}, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    /** Adds a number to a list. Returns the new row id, or -1 on failure. */
    public static long addRule(int type, String number, String name, int status) {
        ContentValues values = new ContentValues(4);
        values.put("type", type);
        values.put("number", number);
        values.put("name", name);
        values.put("status", status);
        return database().insert(TABLE, null, values);
    }

    public static int deleteRule(long id) {
        return database().delete(TABLE, "_id=?", new String[] {String.valueOf(id)});
    }

    /** Rows (_id, name, number) of one list in the given order. */
    public static Cursor query(int type, String order) {
        return database().query(TABLE, new String[] {"_id", "name", "number"}, "type=?",
                new String[] {String.valueOf(type)}, null, null, order);
    }

    /** The number as the lists store it: spacing and country or calling-card prefixes removed. */
    private static String listForm(String address) {
        PhoneNumber pn = new PhoneNumber();
        pn.disableCallingCardStrip();
        pn.setNumber(address);
        return pn.getNumber();
    }

    /**
     * The list entry of the given type for an address, or null. Unless exact is set, the address
     * is first brought to the stored form.
     */
    private static FirewallRule matchList(String address, int type, boolean exact) {
        if (address == null) {
            return null;
        }
        String number = exact ? address : listForm(address);
        Cursor c = database().query(TABLE, new String[] {"_id", "name", "number"},
                "type=? AND (number=? OR number=?)",
                new String[] {String.valueOf(type), number, address}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? FirewallRule.fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    /** Auto mode: white-listed senders pass, black-listed are blocked, then the rule library. */
    public static FirewallRule matchAuto(String address, String body, boolean exact) {
        if (matchList(address, TYPE_WHITE, exact) != null) {
            return null;
        }
        FirewallRule rule = matchList(address, TYPE_BLACK, exact);
        if (rule != null) {
            return rule;
        }
        return matchCustom(address, body, exact);
    }

    /** Black-list mode: only black-listed senders are blocked. */
    public static FirewallRule matchBlack(String address, boolean exact) {
        return matchList(address, TYPE_BLACK, exact);
    }

    /** Black list and strangers: black-listed senders and senders neither in the contacts nor white-listed. */
    public static FirewallRule matchBlackStranger(String address, boolean exact) {
        FirewallRule rule = matchList(address, TYPE_BLACK, exact);
        if (rule != null || appContext == null) {
            return rule;
        }
        if (!containsNumber(appContext, address)) {
            rule = new FirewallRule();
            rule.id = 0;
            rule.action = ACTION_BLOCK;
            rule.title = address;
            rule.pattern = address;
            rule.matchType = MATCH_NUMBER;
            rule.level = 2;
        }
        return rule;
    }

    /**
     * Tests the message against the rule library file: number rules against the sender, body
     * rules against the text. Returns the first matching rule, or null (also when the file is
     * missing).
     */
    public static FirewallRule matchCustom(String address, String body, boolean exact) {
        if (appContext == null || GlobalHolder.getInstance() == null) {
            return null;
        }
        String path = GlobalHolder.getInstance().getLabel(appContext);
        if (path == null || !new java.io.File(path).exists()) {
            return null;
        }
        SQLiteDatabase rulesDb;
        try {
            rulesDb = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            return null;
        }
        String number = address == null ? null : (exact ? address : listForm(address));
        Cursor c = null;
        try {
            c = rulesDb.query("rules", new String[] {"_id", "title", "pattern", "match_type",
                    "action", "level", "summary"}, null, null, null, null, "level DESC, _id");
            while (c.moveToNext()) {
                int matchType = c.getInt(3);
                String pattern = c.getString(2);
                String subject = matchType == MATCH_NUMBER ? number : body;
                if (subject == null || pattern == null) {
                    continue;
                }
                boolean matched;
                try {
                    matched = Pattern.compile(pattern).matcher(subject).find();
                } catch (PatternSyntaxException e) {
                    matched = subject.contains(pattern);
                }
                if (matched) {
                    FirewallRule rule = new FirewallRule();
                    rule.id = c.getLong(0);
                    rule.title = c.getString(1);
                    rule.pattern = pattern;
                    rule.matchType = matchType;
                    rule.action = c.getInt(4);
                    rule.level = c.getInt(5);
                    rule.summary = c.getString(6);
                    return rule;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            rulesDb.close();
        }
    }

    /** Whether the sender is known: a contact's number or a white-listed one. */
    public static boolean containsNumber(Context context, String address) {
        if (address == null || address.length() == 0) {
            return false;
        }
        if (appContext == null) {
            open(context);
        }
        if (matchList(address, TYPE_WHITE, false) != null) {
            return true;
        }
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(address));
            c = context.getContentResolver().query(uri,
                    new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
