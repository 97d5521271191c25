package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;

/**
 * Stores MMS PDUs in the telephony provider (content://mms) and reads them back: the message row
 * with its header columns, one row per address in .../addr and one per body part in .../part.
 * Text header values are kept as ISO-8859-1 strings of their raw bytes, so getBytes() gives the
 * bytes back.
 */
public class ContactInfo {
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri PART_URI = Uri.parse("content://mms/part");

    /** Text header fields and their columns. */
    private static final int[] TEXT_FIELDS = { 0x83, 0x84, 0x8B, 0x98, 0x9E };
    private static final String[] TEXT_COLUMNS = { "ct_l", "ct_t", "m_id", "tr_id", "r_chg_id" };
    /** Encoded-string header fields, their columns and their charset columns. */
    private static final int[] STRING_FIELDS = { 0x96, 0x9A, 0x93 };
    private static final String[] STRING_COLUMNS = { "sub", "retr_txt", "resp_txt" };
    private static final String[] STRING_CHARSETS = { "sub_cs", "retr_txt_cs", null };
    /** Octet header fields and their columns. */
    private static final int[] OCTET_FIELDS = { 0x86, 0x8C, 0x8D, 0x8F, 0x90, 0x91, 0x92, 0x95, 0x99, 0x9B, 0x9C };
    private static final String[] OCTET_COLUMNS = { "d_rpt", "m_type", "v", "pri", "rr", "rpt_a", "resp_st",
            "st", "retr_st", "read_status", "r_chg" };
    /** Long header fields and their columns. */
    private static final int[] LONG_FIELDS = { 0x85, 0x87, 0x88, 0x8E, 0x9D, 0x9F };
    private static final String[] LONG_COLUMNS = { "date", "d_tm", "exp", "m_size", "r_chg_dl", "r_chg_sz" };
    /** Address fields, as the type column of .../addr. */
    private static final int[] ADDRESS_FIELDS = { 0x89, 0x97, 0x82, 0x81 };
    private static final String[] MESSAGE_CLASSES = { "personal", "advertisement", "informational", "auto" };

    private static ContactInfo instance;

    private final Context context;
    private final ContentResolver resolver;

    private ContactInfo(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    public static synchronized ContactInfo getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ContactInfo(context.getApplicationContext());
        }
        return instance;
    }

    /** The raw bytes of a text stored by this class (ISO-8859-1). */
    public static byte[] getBytes(String data) {
        try {
            return data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }

    static String toIsoString(byte[] bytes) {
        try {
            return new String(bytes, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    // ---- load ----

    /**
     * Reads the message at uri. With headersOnly the body parts are not read. The class follows
     * the stored message type (128 send request, 130 notification, 132 retrieved message, 133
     * acknowledgement, 134 delivery report, 136 read report).
     */
    public SettingsWrapper load(Uri uri, boolean headersOnly) throws HttpException {
        Cursor c = resolver.query(uri, null, null, null, null);
        PduHeaders headers = new PduHeaders();
        long msgId;
        try {
            if (c == null || !c.moveToFirst()) {
                throw new HttpException("Bad uri: " + uri);
            }
            msgId = c.getLong(c.getColumnIndexOrThrow("_id"));
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                String v = getString(c, TEXT_COLUMNS[i]);
                if (v != null) {
                    headers.setByteValue(getBytes(v), TEXT_FIELDS[i]);
                }
            }
            for (int i = 0; i < STRING_FIELDS.length; i++) {
                String v = getString(c, STRING_COLUMNS[i]);
                if (v != null) {
                    int cs = STRING_CHARSETS[i] == null ? 0 : getInt(c, STRING_CHARSETS[i], 0);
                    headers.setDataBlock(new DataBlock(cs, getBytes(v)), STRING_FIELDS[i]);
                }
            }
            for (int i = 0; i < OCTET_FIELDS.length; i++) {
                int v = getInt(c, OCTET_COLUMNS[i], 0);
                if (v != 0) {
                    headers.setInt(v, OCTET_FIELDS[i]);
                }
            }
            for (int i = 0; i < LONG_FIELDS.length; i++) {
                int index = c.getColumnIndex(LONG_COLUMNS[i]);
                if (index >= 0 && !c.isNull(index)) {
                    headers.setLong(c.getLong(index), LONG_FIELDS[i]);
                }
            }
            String messageClass = getString(c, "m_cls");
            if (messageClass != null) {
                int token = -1;
                for (int i = 0; i < MESSAGE_CLASSES.length; i++) {
                    if (MESSAGE_CLASSES[i].equals(messageClass)) {
                        token = 0x80 + i;
                    }
                }
                if (token > 0) {
                    headers.setInt(token, 0x8A);
                } else {
                    headers.setByteValue(getBytes(messageClass), 0x8A);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        loadAddresses(msgId, headers);

        int type = headers.getInt(0x8C);
        FileRegistry body = null;
        if (!headersOnly && (type == 128 || type == 132)) {
            body = loadParts(msgId);
        }
        switch (type) {
        case 128:
            return new AttachmentCallback(headers, body);
        case 130:
            return new DataMessage(headers);
        case 132:
            return new MmsPdu(headers, body);
        case 133:
            return new SetDataCommand(headers);
        case 134:
            return new ReportPdu(headers);
        case 136:
            return new BytesRequest(headers);
        default:
            throw new HttpException("Unrecognized PDU type: " + type);
        }
    }

    private void loadAddresses(long msgId, PduHeaders headers) {
        Cursor c = resolver.query(Uri.parse("content://mms/" + msgId + "/addr"),
                new String[] { "address", "charset", "type" }, null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(0);
                if (address == null) {
                    continue;
                }
                DataBlock block = new DataBlock(c.getInt(1), getBytes(address));
                int type = c.getInt(2);
                if (type == 0x89) {
                    headers.setDataBlock(block, type);
                } else if (type == 0x97 || type == 0x82 || type == 0x81) {
                    headers.appendDataBlock(block, type);
                }
            }
        } finally {
            c.close();
        }
    }

    private FileRegistry loadParts(long msgId) throws HttpException {
        FileRegistry body = new FileRegistry();
        Cursor c = resolver.query(Uri.parse("content://mms/" + msgId + "/part"),
                new String[] { "_id", "chset", "cd", "cid", "cl", "ct", "fn", "name", "text" }, null, null, null);
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                Resource part = new Resource();
                long partId = c.getLong(0);
                int charset = c.isNull(1) ? 0 : c.getInt(1);
                part.setCharset(charset);
                if (!c.isNull(2)) {
                    part.setDisposition(getBytes(c.getString(2)));
                }
                if (!c.isNull(3)) {
                    part.setTag(getBytes(c.getString(3)));
                }
                if (!c.isNull(4)) {
                    part.setPath(getBytes(c.getString(4)));
                }
                String ct = c.getString(5);
                if (ct == null) {
                    throw new HttpException("Content-Type must be set.");
                }
                part.setContentType(ct.getBytes());
                if (!c.isNull(6)) {
                    part.setChecksum(getBytes(c.getString(6)));
                }
                if (!c.isNull(7)) {
                    part.setName(getBytes(c.getString(7)));
                }
                Uri partUri = ContentUris.withAppendedId(PART_URI, partId);
                part.setDataUri(partUri);
                if (isText(ct)) {
                    String text = c.isNull(8) ? "" : c.getString(8);
                    part.setData(encodeText(text, charset));
                }
                body.add(part);
            }
        } finally {
            c.close();
        }
        return body;
    }

    // ---- persist ----

    /**
     * Stores the PDU in the box of uri (content://mms/inbox, sent, drafts or outbox) with its
     * addresses and parts, and returns the new message's URI.
     */
    public Uri persist(SettingsWrapper pdu, Uri uri) throws HttpException {
        if (uri == null) {
            throw new HttpException("Uri may not be null.");
        }
        PduHeaders headers = pdu.getStore();
        ContentValues values = new ContentValues();
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            byte[] v = headers.getByteValue(TEXT_FIELDS[i]);
            if (v != null) {
                values.put(TEXT_COLUMNS[i], toIsoString(v));
            }
        }
        for (int i = 0; i < STRING_FIELDS.length; i++) {
            DataBlock v = headers.getDataBlock(STRING_FIELDS[i]);
            if (v != null) {
                values.put(STRING_COLUMNS[i], toIsoString(v.getTextString()));
                if (STRING_CHARSETS[i] != null) {
                    values.put(STRING_CHARSETS[i], v.getCharacterSet());
                }
            }
        }
        for (int i = 0; i < OCTET_FIELDS.length; i++) {
            int v = headers.getInt(OCTET_FIELDS[i]);
            if (v != 0) {
                values.put(OCTET_COLUMNS[i], v);
            }
        }
        for (int i = 0; i < LONG_FIELDS.length; i++) {
            long v = headers.getLongValue(LONG_FIELDS[i]);
            if (v != -1) {
                values.put(LONG_COLUMNS[i], v);
            }
        }
        int messageClass = headers.getInt(0x8A);
        if (messageClass >= 0x80 && messageClass <= 0x83) {
            values.put("m_cls", MESSAGE_CLASSES[messageClass - 0x80]);
        } else if (headers.getByteValue(0x8A) != null) {
            values.put("m_cls", toIsoString(headers.getByteValue(0x8A)));
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis() / 1000L);
        }
        int box = boxOf(uri);
        if (box != 0) {
            values.put("msg_box", box);
        }
        values.put("read", box == 1 ? 0 : 1);
        values.put("seen", box == 1 ? 0 : 1);

        // The thread: the sender for incoming messages, the recipients otherwise.
        HashSet<String> recipients = new HashSet<String>();
        if (box == 1) {
            DataBlock from = headers.getDataBlock(0x89);
            if (from != null) {
                recipients.add(plainAddress(from.getString()));
            }
        } else {
            for (int field : new int[] { 0x97, 0x82, 0x81 }) {
                DataBlock[] list = headers.getDataBlocks(field);
                if (list != null) {
                    for (DataBlock b : list) {
                        recipients.add(plainAddress(b.getString()));
                    }
                }
            }
        }
        if (!recipients.isEmpty()) {
            values.put("thread_id", UnreadMessages.getThreadId(context, recipients.toArray(new String[recipients.size()])));
        }

        Uri res = resolver.insert(uri, values);
        if (res == null) {
            throw new HttpException("persist() failed: return null.");
        }
        long msgId = ContentUris.parseId(res);

        for (int field : ADDRESS_FIELDS) {
            DataBlock[] list = headers.getDataBlocks(field);
            if (list == null) {
                continue;
            }
            for (DataBlock address : list) {
                ContentValues v = new ContentValues(4);
                v.put("address", plainAddress(toIsoString(address.getTextString())));
                v.put("charset", address.getCharacterSet());
                v.put("type", field);
                v.put("msg_id", msgId);
                resolver.insert(Uri.parse("content://mms/" + msgId + "/addr"), v);
            }
        }

        if (pdu instanceof PropertyAccessor) {
            FileRegistry body = ((PropertyAccessor) pdu).getTarget();
            if (body != null) {
                for (int i = 0; i < body.size(); i++) {
                    insertPart(body.get(i), msgId);
                }
            }
        }
        return ContentUris.withAppendedId(uri, msgId);
    }

    /**
     * Moves the message at from into the box of to (for instance the drafts) and returns its URI
     * under that box.
     */
    public Uri moveTo(Uri from, Uri to) throws HttpException {
        long msgId = ContentUris.parseId(from);
        int box = boxOf(to);
        if (box == 0) {
            throw new HttpException("Bad destination, must be one of content://mms/inbox, sent, drafts, outbox.");
        }
        ContentValues values = new ContentValues(1);
        values.put("msg_box", box);
        resolver.update(from, values, null, null);
        return ContentUris.withAppendedId(to, msgId);
    }

    /**
     * Stores one body part of message msgId. Text parts (text/plain, text/html, application/smil)
     * go into the text column; the data of any other part is written to the part's own stream.
     */
    public Uri insertPart(Resource part, long msgId) throws HttpException {
        byte[] type = part.getContentType();
        if (type == null) {
            throw new HttpException("MIME type of the part must be set.");
        }
        String contentType = new String(type);
        ContentValues values = new ContentValues(8);
        values.put("mid", msgId);
        values.put("seq", "application/smil".equals(contentType) ? -1 : 0);
        values.put("ct", contentType);
        int charset = part.getCharset();
        if (charset != 0) {
            values.put("chset", charset);
        }
        if (part.getName() != null) {
            values.put("name", toIsoString(part.getName()));
        }
        if (part.getDisposition() != null) {
            values.put("cd", toIsoString(part.getDisposition()));
        }
        if (part.getChecksum() != null) {
            values.put("fn", toIsoString(part.getChecksum()));
        }
        if (part.getTag() != null) {
            values.put("cid", "<" + toIsoString(part.getTag()) + ">");
        }
        if (part.getPath() != null) {
            values.put("cl", toIsoString(part.getPath()));
        }
        boolean text = isText(contentType);
        if (text) {
            byte[] data = part.getData();
            if (data == null && part.getDataUri() != null) {
                data = readAll(part.getDataUri());
            }
            values.put("text", data == null ? "" : new DataBlock(charset == 0 ? 106 : charset, data).getString());
            if (charset == 0) {
                values.put("chset", 106);
            }
        }
        Uri res = resolver.insert(Uri.parse("content://mms/" + msgId + "/part"), values);
        if (res == null) {
            throw new HttpException("Failed to persist part, return null.");
        }
        if (!text) {
            writePartData(res, part);
            // The part now lives in the provider; later reads go there.
            part.setDataUri(res);
        }
        return res;
    }

    /**
     * Makes the stored parts of the message at uri match body: parts no longer in the body are
     * deleted, parts whose data is not yet stored under content://mms/part are inserted, and the
     * text parts are written again.
     */
    public void updateParts(Uri uri, FileRegistry body) throws HttpException {
        long msgId = ContentUris.parseId(uri);
        Uri partsUri = Uri.parse("content://mms/" + msgId + "/part");
        HashSet<String> kept = new HashSet<String>();
        for (int i = 0; i < body.size(); i++) {
            Uri data = body.get(i).getDataUri();
            if (data != null && data.toString().startsWith(PART_URI.toString() + "/")
                    && !isText(body.get(i).getContentTypeString())) {
                kept.add(data.getLastPathSegment());
            }
        }
        Cursor c = resolver.query(partsUri, new String[] { "_id" }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (!kept.contains(id)) {
                        resolver.delete(Uri.withAppendedPath(PART_URI, id), null, null);
                    }
                }
            } finally {
                c.close();
            }
        }
        for (int i = 0; i < body.size(); i++) {
            Resource part = body.get(i);
            Uri data = part.getDataUri();
            if (data != null && kept.contains(data.getLastPathSegment())
                    && data.toString().startsWith(PART_URI.toString() + "/")) {
                continue;
            }
            insertPart(part, msgId);
        }
    }

    private void writePartData(Uri partUri, Resource part) throws HttpException {
        OutputStream os = null;
        InputStream is = null;
        try {
            os = resolver.openOutputStream(partUri);
            if (os == null) {
                throw new HttpException("Failed to open " + partUri);
            }
            byte[] data = part.getData();
            if (data != null) {
                os.write(data);
            } else if (part.getDataUri() != null) {
                is = resolver.openInputStream(part.getDataUri());
                if (is == null) {
                    throw new HttpException("Failed to read " + part.getDataUri());
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            } else {
                throw new HttpException("Part has no data.");
            }
        } catch (IOException e) {
            throw new HttpException("Failed to write part data", e);
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    private byte[] readAll(Uri uri) throws HttpException {
        InputStream is = null;
        try {
            is = resolver.openInputStream(uri);
            if (is == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new HttpException("Failed to read " + uri, e);
        } finally {
            closeQuietly(is);
        }
    }

    // ---- helpers ----

    static boolean isText(String contentType) {
        String t = contentType.toLowerCase(Locale.US);
        return t.equals("text/plain") || t.equals("text/html") || t.equals("application/smil");
    }

    private static byte[] encodeText(String text, int charset) {
        String name = charset == 0 ? "utf-8" : DataBlock.CharsetNames.getName(charset);
        try {
            return text.getBytes(name == null ? "utf-8" : name);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /** 1 inbox, 2 sent, 3 drafts, 4 outbox, 0 for any other URI. */
    static int boxOf(Uri uri) {
        String s = uri.toString();
        if (!s.startsWith(MMS_URI.toString())) {
            return 0;
        }
        java.util.List<String> segments = uri.getPathSegments();
        String box = segments.isEmpty() ? uri.getHost() : segments.get(0);
        if ("inbox".equals(box)) {
            return 1;
        } else if ("sent".equals(box)) {
            return 2;
        } else if ("drafts".equals(box)) {
            return 3;
        } else if ("outbox".equals(box)) {
            return 4;
        }
        return 0;
    }

    /** The address without an MMS type suffix: "+8613800000000/TYPE=PLMN" gives "+8613800000000". */
    static String plainAddress(String address) {
        int slash = address.indexOf("/TYPE=");
        return slash > 0 ? address.substring(0, slash) : address;
    }

    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? null : c.getString(index);
    }

    private static int getInt(Cursor c, String column, int def) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? def : c.getInt(index);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
