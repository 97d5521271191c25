package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes an MMS PDU in the binary WAP encoding that PduParser reads: message type, transaction id
 * and version first, then the other header fields, and for a PDU with a body its Content-Type and
 * the multipart body. Part data held at a content URI is read through the context.
 */
public class PduWriter {
    private final Context context;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public PduWriter(Context context) {
        this.context = context;
    }

    /** The encoded PDU, or null when the message type is missing. */
    public byte[] compose(SettingsWrapper pdu) throws IOException {
        PduHeaders h = pdu.getStore();
        int type = h.getInt(PduHeaders.MESSAGE_TYPE);
        if (type == 0) {
            return null;
        }
        out.reset();
        writeOctetField(PduHeaders.MESSAGE_TYPE, type);
        if (h.has(PduHeaders.TRANSACTION_ID)) {
            writeTextField(PduHeaders.TRANSACTION_ID, h.getByteValue(PduHeaders.TRANSACTION_ID));
        }
        int version = h.has(PduHeaders.MMS_VERSION) ? h.getInt(PduHeaders.MMS_VERSION) : PduHeaders.CURRENT_MMS_VERSION;
        out.write(0x80 | PduHeaders.MMS_VERSION);
        out.write(0x80 | version);
        if (type == PduHeaders.MESSAGE_TYPE_SEND_REQ && !h.has(PduHeaders.FROM)) {
            // Insert-address token: the MMSC fills in the sender.
            out.write(0x80 | PduHeaders.FROM);
            out.write(1);
            out.write(0x81);
        }
        for (int field : h.getFields()) {
            switch (field) {
            case PduHeaders.MESSAGE_TYPE:
            case PduHeaders.TRANSACTION_ID:
            case PduHeaders.MMS_VERSION:
            case PduHeaders.CONTENT_TYPE:
                break;
            case PduHeaders.DATE:
            case PduHeaders.MESSAGE_SIZE:
            case PduHeaders.REPLY_CHARGING_SIZE: {
                long v = h.getLongValue(field);
                if (v >= 0) {
                    out.write(0x80 | field);
                    writeLongInteger(v);
                }
                break;
            }
            case PduHeaders.DELIVERY_TIME:
            case PduHeaders.EXPIRY:
            case PduHeaders.REPLY_CHARGING_DEADLINE: {
                long v = h.getLongValue(field);
                if (v >= 0) {
                    ByteArrayOutputStream value = new ByteArrayOutputStream();
                    value.write(0x80); // absolute
                    writeLongInteger(value, v);
                    out.write(0x80 | field);
                    writeValueLength(out, value.size());
                    value.writeTo(out);
                }
                break;
            }
            case PduHeaders.FROM: {
                DataBlock from = h.getDataBlock(field);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(0x80);
                writeEncodedString(value, from);
                out.write(0x80 | field);
                writeValueLength(out, value.size());
                value.writeTo(out);
                break;
            }
            default: {
                Object raw = h.getRaw(field);
                if (raw instanceof Integer) {
                    writeOctetField(field, (Integer) raw);
                } else if (raw instanceof byte[]) {
                    writeTextField(field, (byte[]) raw);
                } else if (raw instanceof DataBlock) {
                    out.write(0x80 | field);
                    writeEncodedString(out, (DataBlock) raw);
                } else if (raw instanceof DataBlock[]) {
                    for (DataBlock b : (DataBlock[]) raw) {
                        out.write(0x80 | field);
                        writeEncodedString(out, withAddressType(b));
                    }
                } else if (raw instanceof Long) {
                    out.write(0x80 | field);
                    writeLongInteger((Long) raw);
                }
                break;
            }
            }
        }
        if (pdu instanceof PropertyAccessor && ((PropertyAccessor) pdu).getTarget() != null) {
            writeBody(h, ((PropertyAccessor) pdu).getTarget());
        } else if (h.has(PduHeaders.CONTENT_TYPE)) {
            out.write(0x80 | PduHeaders.CONTENT_TYPE);
            writeMedia(out, new String(h.getByteValue(PduHeaders.CONTENT_TYPE)));
        }
        return out.toByteArray();
    }

    /** A phone number as an MMS address: "13800138000" becomes "13800138000/TYPE=PLMN". */
    private static DataBlock withAddressType(DataBlock address) {
        String s = address.getString();
        if (s.indexOf('@') >= 0 || s.indexOf("/TYPE=") >= 0 || !s.matches("\\+?[0-9*#()\\- ]+")) {
            return address;
        }
        return new DataBlock(address.getCharacterSet(), (s.replaceAll("[()\\- ]", "") + "/TYPE=PLMN").getBytes());
    }

    private void writeBody(PduHeaders h, FileRegistry body) throws IOException {
        // Content-Type: multipart/related with the SMIL part (if any) as start.
        Resource start = null;
        for (int i = 0; i < body.size(); i++) {
            String ct = body.get(i).getContentTypeString();
            if ("application/smil".equalsIgnoreCase(ct)) {
                start = body.get(i);
                break;
            }
        }
        String media = h.has(PduHeaders.CONTENT_TYPE) ? new String(h.getByteValue(PduHeaders.CONTENT_TYPE))
                : "application/vnd.wap.multipart.related";
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        writeMedia(ct, media);
        if (start != null && media.endsWith("related")) {
            ct.write(0x80 | 0x09);
            writeText(ct, "application/smil".getBytes());
            byte[] cid = start.getTag() != null ? start.getTag() : start.getPath();
            if (cid != null) {
                ct.write(0x80 | 0x0A);
                writeText(ct, ("<" + new String(cid) + ">").getBytes());
            }
        }
        out.write(0x80 | PduHeaders.CONTENT_TYPE);
        writeValueLength(out, ct.size());
        ct.writeTo(out);

        writeUintvar(out, body.size());
        for (int i = 0; i < body.size(); i++) {
            Resource part = body.get(i);
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            ByteArrayOutputStream type = new ByteArrayOutputStream();
            String partType = part.getContentTypeString();
            writeMedia(type, partType == null ? "application/octet-stream" : partType);
            if (part.getCharset() != 0) {
                type.write(0x80 | 0x01);
                writeIntegerValue(type, part.getCharset());
            }
            if (part.getName() != null) {
                type.write(0x80 | 0x05);
                writeText(type, part.getName());
            }
            writeValueLength(headers, type.size());
            type.writeTo(headers);
            if (part.getPath() != null) {
                headers.write(0x8E);
                writeText(headers, part.getPath());
            }
            if (part.getTag() != null) {
                headers.write(0xC0);
                headers.write('"');
                byte[] cid = ("<" + new String(part.getTag()) + ">").getBytes();
                headers.write(cid, 0, cid.length);
                headers.write(0);
            }
            byte[] data = readPartData(part);
            writeUintvar(out, headers.size());
            writeUintvar(out, data.length);
            headers.writeTo(out);
            out.write(data, 0, data.length);
        }
    }

    private byte[] readPartData(Resource part) throws IOException {
        if (part.getData() != null) {
            return part.getData();
        }
        if (part.getDataUri() == null) {
            return new byte[0];
        }
        InputStream in = context.getContentResolver().openInputStream(part.getDataUri());
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---- primitive encodings ----

    private void writeOctetField(int field, int value) {
        out.write(0x80 | field);
        out.write(field == PduHeaders.MMS_VERSION ? (0x80 | value) : value);
    }

    private void writeTextField(int field, byte[] value) {
        out.write(0x80 | field);
        writeText(out, value);
    }

    private static void writeMedia(ByteArrayOutputStream s, String media) {
        for (int i = 0; i < PduParser.CONTENT_TYPES.length; i++) {
            if (PduParser.CONTENT_TYPES[i].equalsIgnoreCase(media)) {
                s.write(0x80 | i);
                return;
            }
        }
        writeText(s, media.getBytes());
    }

    static void writeText(ByteArrayOutputStream s, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            s.write(127);
        }
        s.write(text, 0, text.length);
        s.write(0);
    }

    private static void writeEncodedString(ByteArrayOutputStream s, DataBlock block) {
        if (block.getCharacterSet() == DataBlock.CHARSET_ANY) {
            writeText(s, block.getTextString());
            return;
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        writeIntegerValue(value, block.getCharacterSet());
        writeText(value, block.getTextString());
        writeValueLength(s, value.size());
        byte[] bytes = value.toByteArray();
        s.write(bytes, 0, bytes.length);
    }

    private void writeLongInteger(long v) {
        writeLongInteger(out, v);
    }

    private static void writeLongInteger(ByteArrayOutputStream s, long v) {
        int length = 0;
        long t = v;
        do {
            length++;
            t >>>= 8;
        } while (t != 0);
        s.write(length);
        for (int i = length - 1; i >= 0; i--) {
            s.write((int) (v >>> (8 * i)) & 0xFF);
        }
    }

    private static void writeIntegerValue(ByteArrayOutputStream s, long v) {
        if (v >= 0 && v < 0x80) {
            s.write(0x80 | (int) v);
        } else {
            writeLongInteger(s, v);
        }
    }

    private static void writeValueLength(ByteArrayOutputStream s, int length) {
        if (length <= 30) {
            s.write(length);
        } else {
            s.write(31);
            writeUintvar(s, length);
        }
    }

    private static void writeUintvar(ByteArrayOutputStream s, int v) {
        int groups = 1;
        for (int t = v >>> 7; t != 0; t >>>= 7) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int b = (v >>> (7 * i)) & 0x7F;
            s.write(i > 0 ? (b | 0x80) : b);
        }
    }
}
