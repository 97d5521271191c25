/*
 * Stand-in for the Android platform's telephony provider (authorities sms, mms and mms-sms), which
 * Robolectric does not have: a small SQLite-backed ContentProvider doing real queries over the
 * sms, pdu (mms), part, addr, threads and canonical_addresses tables, keeping thread rows up to date,
 * plus the messages stored on the SIM card (content://sms/icc, older name content://sms/sim).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TelephonyStandIn extends ContentProvider {

    private static final String CONVERSATION_VIEW =
            "(SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, date AS normalized_date,"
            + " read, type, NULL AS msg_box, status, locked, error_code, subject AS sub, NULL AS sub_cs,"
            + " NULL AS m_type, NULL AS ct_t, NULL AS m_size, seen,"
            + " NULL AS d_rpt, NULL AS rr, NULL AS err_type, NULL AS exp, NULL AS ct_l FROM sms"
            + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date * 1000, read, NULL, msg_box,"
            + " st, locked, NULL, sub, sub_cs, m_type, ct_t, m_size, seen,"
            + " d_rpt, rr, NULL, exp, ct_l FROM pdu)";

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
                + " ctt_t TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
        // The SIM's messages, with the columns in the order the platform's ICC cursor has them.
        db.execSQL("CREATE TABLE icc (service_center_address TEXT, address TEXT, message_class TEXT, body TEXT,"
                + " date INTEGER, status INTEGER DEFAULT 1, index_on_icc INTEGER, is_status_report INTEGER DEFAULT 0,"
                + " transport_type TEXT DEFAULT 'sms', type INTEGER DEFAULT 1, locked INTEGER DEFAULT 0,"
                + " error_code INTEGER DEFAULT 0, _id INTEGER PRIMARY KEY AUTOINCREMENT)");
        return true;
    }

    /** The sms type of a box segment such as inbox, or 0 for none. */
    static int smsBox(String segment) {
        String[] boxes = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
        if ("drafts".equals(segment)) {
            return 3;
        }
        for (int i = 1; i < boxes.length; i++) {
            if (boxes[i].equals(segment)) {
                return i;
            }
        }
        return 0;
    }

    static String and(String where, String more) {
        return TextUtils.isEmpty(where) ? more : "(" + where + ") AND " + more;
    }

    static String[] plus(String[] args, String... more) {
        List<String> all = new ArrayList<>();
        if (args != null) {
            for (String a : args) all.add(a);
        }
        for (String m : more) all.add(m);
        return all.toArray(new String[0]);
    }

    /** Returns the id of the thread whose recipients are exactly these addresses, creating it if needed. */
    synchronized long threadIdFor(List<String> addresses) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : addresses) {
            long id;
            try (Cursor c = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?", new String[] {address})) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("address", address);
                    id = db.insert("canonical_addresses", null, v);
                }
            }
            ids.add(id);
        }
        String recipients = TextUtils.join(" ", ids);
        try (Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] {recipients})) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipients);
        v.put("date", System.currentTimeMillis());
        return db.insert("threads", null, v);
    }

    /** Recomputes a thread's count, snippet, date and read state from its messages. */
    /** Threads whose messages changed since the last notification (their conversation views). */
    private final java.util.Set<Long> touched = new java.util.HashSet<>();

    void updateThread(long threadId) {
        touched.add(threadId);
        String[] arg = {String.valueOf(threadId)};
        try (Cursor c = db.rawQuery("SELECT COUNT(*), SUM(read=0) FROM " + CONVERSATION_VIEW
                + " WHERE thread_id=? AND (msg_box IS NULL OR msg_box<>3) AND (type IS NULL OR type<>3)", arg)) {
            c.moveToFirst();
            ContentValues v = new ContentValues();
            v.put("message_count", c.getInt(0));
            v.put("read", c.getInt(1) > 0 ? 0 : 1);
            try (Cursor last = db.rawQuery("SELECT COALESCE(body, sub), normalized_date, sub_cs FROM "
                    + CONVERSATION_VIEW + " WHERE thread_id=? ORDER BY normalized_date DESC LIMIT 1", arg)) {
                if (last.moveToFirst()) {
                    v.put("snippet", last.getString(0));
                    v.put("date", last.getLong(1));
                    v.put("snippet_cs", last.isNull(2) ? 0 : last.getInt(2));
                }
            }
            db.update("threads", v, "_id=?", arg);
        }
    }

    void updateAllThreads(boolean dropEmpty) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _id FROM threads", null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        for (long id : ids) updateThread(id);
        if (dropEmpty) {
            db.execSQL("DELETE FROM threads WHERE _id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)"
                    + " AND _id NOT IN (SELECT thread_id FROM pdu WHERE thread_id IS NOT NULL)");
        }
    }

    void changed(Uri uri) {
        // The platform also tells observers of every URI below content://mms-sms/; Robolectric
        // matches only the URI and its parents, so the views below it are named.
        Host.notifyChange(uri, null);
        Host.notifyChange(Uri.parse("content://mms-sms/"), null);
        Host.notifyChange(Uri.parse("content://mms-sms/conversations"), null);
        Host.notifyChange(Uri.parse("content://mms-sms/draft"), null);
        for (Long thread : touched.toArray(new Long[0])) {
            Host.notifyChange(Uri.parse("content://mms-sms/conversations/" + thread), null);
        }
        touched.clear();
    }

    /** A table of this provider with the selection a URI adds to the caller's. */
    static final class Selection {
        String table;
        String where;
        String[] args;

        /** Adds "column=?" for a numeric path segment. */
        void add(String column, String segment) {
            where = and(where, column + "=?");
            args = plus(args, String.valueOf(Long.parseLong(segment)));
        }
    }

    /** The table an sms: or mms: URI names, with the URI's box and ids added to the selection. */
    static Selection select(Uri uri, String where, String[] args) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        boolean sms = "sms".equals(uri.getAuthority());
        Selection s = new Selection();
        s.table = sms ? "sms" : "pdu";
        s.where = where;
        s.args = args;
        if (sms && ("icc".equals(first) || "sim".equals(first))) {
            s.table = "icc";
            if (seg.size() > 1) s.add("index_on_icc", seg.get(1));
        } else if (!sms && "part".equals(first)) {
            s.table = "part";
            if (seg.size() > 1) s.add("_id", seg.get(1));
        } else if (!sms && seg.size() > 1 && ("part".equals(seg.get(1)) || "addr".equals(seg.get(1)))) {
            s.table = seg.get(1);
            s.add("part".equals(s.table) ? "mid" : "msg_id", first);
        } else if (smsBox(first) > 0) {
            s.add(sms ? "type" : "msg_box", String.valueOf(smsBox(first)));
            if (seg.size() > 1) s.add("_id", seg.get(1));
        } else if ("conversations".equals(first)) {
            if (seg.size() > 1) s.add("thread_id", seg.get(1));
        } else if (!first.isEmpty()) {
            s.add("_id", first);
        }
        return s;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        String table;
        switch (uri.getAuthority()) {
            case "sms":
            case "mms":
                Selection sel = select(uri, where, args);
                table = sel.table;
                where = sel.where;
                args = sel.args;
                if ("sms".equals(uri.getAuthority()) && "conversations".equals(first) && seg.size() == 1) {
                    table = "(SELECT *, thread_id AS _tid, COUNT(*) AS msg_count, body AS snippet FROM"
                            + " (SELECT * FROM sms ORDER BY date) GROUP BY thread_id)";
                }
                break;
            default: // mms-sms
                if ("threadID".equals(first)) {
                    long id = threadIdFor(uri.getQueryParameters("recipient"));
                    return db.rawQuery("SELECT ? AS _id", new String[] {String.valueOf(id)});
                } else if ("canonical-addresses".equals(first)) {
                    table = "canonical_addresses";
                } else if ("canonical-address".equals(first)) {
                    table = "canonical_addresses";
                    where = and(where, "_id=?");
                    args = plus(args, String.valueOf(Long.parseLong(seg.get(1))));
                } else if ("draft".equals(first)) {
                    table = "(SELECT _id, thread_id, body, date FROM sms WHERE type=3"
                            + " UNION ALL SELECT _id, thread_id, sub, date * 1000 FROM pdu WHERE msg_box=3)";
                } else if ("conversations".equals(first) && seg.size() > 1) {
                    // a thread's messages without its drafts, which are read through draft
                    table = CONVERSATION_VIEW;
                    where = and(where, "thread_id=? AND (type IS NULL OR type<>3) AND (msg_box IS NULL OR msg_box<>3)");
                    args = plus(args, String.valueOf(Long.parseLong(seg.get(1))));
                } else {
                    table = "(SELECT *, _id AS thread_id FROM threads)";
                }
        }
        String columns = projection == null ? "*" : TextUtils.join(", ", projection);
        String sql = "SELECT " + columns + " FROM " + table
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(order) ? "" : " ORDER BY " + order);
        Cursor c = db.rawQuery(sql, args);
        Host.watch(c, uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        ContentValues v = new ContentValues(values);
        long id;
        if ("sms".equals(uri.getAuthority())) {
            int box = smsBox(first);
            if (box > 0) v.put("type", box);
            if (!v.containsKey("type")) v.put("type", 1);
            if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
            if (!v.containsKey("read")) v.put("read", v.getAsInteger("type") == 1 ? 0 : 1);
            Long tid = v.getAsLong("thread_id");
            if (tid == null || tid <= 0) {
                List<String> one = new ArrayList<>();
                one.add(String.valueOf(v.getAsString("address")));
                v.put("thread_id", threadIdFor(one));
            }
            id = db.insert("sms", null, v);
            updateThread(v.getAsLong("thread_id"));
            uri = Uri.parse("content://sms/" + id);
        } else if ("mms".equals(uri.getAuthority())) {
            if ("part".equals(first) || (seg.size() > 1 && "part".equals(seg.get(1)))) {
                if (seg.size() > 1 && "part".equals(seg.get(1))) v.put("mid", Long.parseLong(first));
                id = db.insert("part", null, v);
                if (!v.containsKey("text")) {
                    ContentValues data = new ContentValues();
                    File file = new File(Host.partsDir(), "part_" + id);
                    data.put("_data", file.getPath());
                    db.update("part", data, "_id=?", new String[] {String.valueOf(id)});
                    Host.servePartFile(Uri.parse("content://mms/part/" + id), file);
                }
                uri = Uri.parse("content://mms/part/" + id);
            } else if (seg.size() > 1 && "addr".equals(seg.get(1))) {
                v.put("msg_id", Long.parseLong(first));
                id = db.insert("addr", null, v);
                uri = Uri.parse("content://mms/" + first + "/addr/" + id);
            } else {
                int box = smsBox(first);
                if (box > 0) v.put("msg_box", box);
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000);
                if (!v.containsKey("thread_id")) v.put("thread_id", 0);
                id = db.insert("pdu", null, v);
                updateThread(v.getAsLong("thread_id"));
                uri = Uri.parse("content://mms/" + id);
            }
        } else {
            return null;
        }
        changed(uri);
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        if ("mms-sms".equals(uri.getAuthority())) {
            return 0;
        }
        Selection sel = select(uri, where, args);
        int n = db.update(sel.table, values, sel.where, sel.args);
        if (n > 0) {
            updateAllThreads(false);
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        int n;
        if ("mms-sms".equals(uri.getAuthority())) {
            String w = where;
            if ("conversations".equals(first) && seg.size() > 1) {
                w = and(where, "thread_id=?");
                args = plus(args, String.valueOf(Long.parseLong(seg.get(1))));
            }
            n = db.delete("sms", w, args) + db.delete("pdu", w, args);
        } else {
            Selection sel = select(uri, where, args);
            n = db.delete(sel.table, sel.where, sel.args);
            if ("pdu".equals(sel.table)) {
                db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
                db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
            }
        }
        if (n > 0) {
            updateAllThreads(true);
            changed(uri);
        }
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = db.rawQuery("SELECT _data FROM part WHERE _id=?",
                new String[] {String.valueOf(ContentUris.parseId(uri))})) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Convenience for tests and the runner: a received SMS as the platform's inbox would store it. */
    public Uri receiveSms(String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 0);
        return insert(Uri.parse("content://sms/inbox"), v);
    }

    /** Convenience for tests: a message stored on the SIM card at the next free index; returns the index. */
    public long addSimSms(String address, String body, long date) {
        long index = android.database.DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(index_on_icc), 0) + 1 FROM icc", null);
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("index_on_icc", index);
        db.insert("icc", null, v);
        return index;
    }
}
