/*
 * Stand-in for the Android platform's contacts provider (authority com.android.contacts and the legacy
 * authority contacts), which Robolectric does not have: a small SQLite-backed ContentProvider doing real
 * queries over contacts, raw_contacts, data and groups tables, with the legacy people/phones views.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class ContactsStandIn extends ContentProvider {

    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String NAME = "vnd.android.cursor.item/name";
    static final String DATA_VIEW = "(SELECT data.*, raw_contacts.contact_id AS contact_id, raw_contacts.account_type"
            + " AS account_type, contacts.display_name AS display_name, contacts.photo_id AS photo_id"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id=raw_contacts._id"
            + " JOIN contacts ON raw_contacts.contact_id=contacts._id)";
    static final String PHONES_VIEW = "(SELECT _id, contact_id AS person, data1 AS number, data2 AS type, data3 AS"
            + " label, display_name AS name, display_name, 1 AS isprimary FROM " + DATA_VIEW
            + " WHERE mimetype='" + PHONE + "')";
    static final String PEOPLE_VIEW = "(SELECT contacts._id AS _id, display_name AS name, display_name,"
            + " (SELECT data1 FROM " + DATA_VIEW + " d WHERE d.contact_id=contacts._id AND d.mimetype='" + PHONE
            + "' LIMIT 1) AS number, 2 AS type, NULL AS label, starred, photo_id FROM contacts)";

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " has_phone_number INTEGER DEFAULT 0, photo_id INTEGER, starred INTEGER DEFAULT 0, lookup TEXT,"
                + " times_contacted INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
        db.execSQL(data.append(", data15 BLOB)").toString());
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_type TEXT,"
                + " account_name TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1,"
                + " system_id TEXT, notes TEXT)");
        return true;
    }

    /** Adds a contact with a name and phone numbers, as the Contacts app would; returns the contact id. */
    public long addContact(String name, String... numbers) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("has_phone_number", numbers.length > 0 ? 1 : 0);
        long contactId = db.insert("contacts", null, c);
        ContentValues r = new ContentValues();
        r.put("contact_id", contactId);
        long raw = db.insert("raw_contacts", null, r);
        ContentValues n = new ContentValues();
        n.put("raw_contact_id", raw);
        n.put("mimetype", NAME);
        n.put("data1", name);
        db.insert("data", null, n);
        for (String number : numbers) {
            ContentValues p = new ContentValues();
            p.put("raw_contact_id", raw);
            p.put("mimetype", PHONE);
            p.put("data1", number);
            p.put("data2", 2);
            p.put("data4", new StringBuilder(number.replaceAll("[^0-9+]", "")).reverse().toString());
            db.insert("data", null, p);
        }
        Host.notifyChange(Uri.parse("content://com.android.contacts"), null);
        return contactId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        boolean legacy = "contacts".equals(uri.getAuthority());
        String table;
        String extra = null;
        if (legacy) {
            switch (first) {
                case "phones": table = PHONES_VIEW; break;
                case "groups": table = "groups"; break;
                case "groupmembership": table = "(SELECT _id, raw_contact_id AS person, data1 AS group_id FROM data"
                        + " WHERE mimetype='vnd.android.cursor.item/group_membership')"; break;
                default: table = PEOPLE_VIEW;
            }
            if (seg.size() > 1 && TextUtils.isDigitsOnly(seg.get(1))) extra = seg.get(1);
        } else {
            switch (first) {
                case "data":
                    table = DATA_VIEW;
                    if (seg.size() > 1 && "phones".equals(seg.get(1))) extra = "mimetype='" + PHONE + "'";
                    else if (seg.size() > 1) extra = seg.get(1);
                    break;
                case "raw_contacts": table = "raw_contacts"; break;
                case "groups": table = "groups"; break;
                case "phone_lookup":
                    table = "(SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label,"
                            + " photo_id FROM " + DATA_VIEW + " WHERE mimetype='" + PHONE + "')";
                    where = and(where, "REPLACE(REPLACE(number, ' ', ''), '-', '') = ?");
                    args = TelephonyStandIn.plus(args, seg.get(1).replace(" ", "").replace("-", ""));
                    break;
                default:
                    table = "contacts";
                    if (seg.size() > 1 && TextUtils.isDigitsOnly(seg.get(1))) {
                        extra = seg.get(1);
                        if (seg.size() > 2 && "photo".equals(seg.get(2))) {
                            table = "(SELECT contacts._id AS _id, data15 FROM contacts JOIN data ON"
                                    + " data._id=contacts.photo_id)";
                            projection = new String[] {"data15"};
                        }
                    }
            }
        }
        if (extra != null) {
            where = and(where, extra.startsWith("mimetype") ? extra : "_id=?");
            if (!extra.startsWith("mimetype")) {
                args = TelephonyStandIn.plus(args, String.valueOf(Long.parseLong(extra)));
            }
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + table
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(order) ? "" : " ORDER BY " + order);
        Cursor c = db.rawQuery(sql, args);
        Host.watch(c, uri);
        return c;
    }

    static String and(String where, String more) {
        return TelephonyStandIn.and(where, more);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        String table = "groups".equals(first) ? "groups" : "raw_contacts".equals(first) ? "raw_contacts"
                : "data".equals(first) ? "data" : "contacts";
        long id = db.insert(table, null, values);
        Uri result = Uri.withAppendedPath(uri, String.valueOf(id));
        Host.notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
