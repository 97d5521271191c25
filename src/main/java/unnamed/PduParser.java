package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Reads a binary MMS PDU (the WAP MMS encapsulation over WSP encodings): the header fields, and for
 * M-Send.req and M-Retrieve.conf the multipart body. parse() returns null for data it cannot read.
 */
public class PduParser {
    /** Well-known WSP media types, indexed by their assigned number. */
    static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
        "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
        "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
        "multipart/byterantes", "multipart/alternative", "application/*", "application/java-vm",
        "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
        "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
        "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
        "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
        "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
        "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
        "application/xml", "text/xml", "application/vnd.wap.wbxml",
        "application/x-x968-cross-cert", "application/x-x968-ca-cert",
        "application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic",
        "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
        "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
        "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
        "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
        "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
        "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
        "text/css", "application/vnd.wap.mms-message", "application/vnd.wap.rollover-certificate",
        "application/vnd.wap.locc+wbxml", "application/vnd.wap.loc+xml",
        "application/vnd.syncml.dm+wbxml", "application/vnd.syncml.dm+xml",
        "application/vnd.syncml.notification", "application/vnd.wap.xhtml+xml",
        "application/vnd.wv.csp.cir", "application/vnd.oma.dd+xml", "application/vnd.oma.drm.message",
        "application/vnd.oma.drm.content", "application/vnd.oma.drm.rights+xml",
        "application/vnd.oma.drm.rights+wbxml",
    };

    /** The parsed value of a Content-Type: media type and the parameters the MMS body uses. */
    static final class ContentType {
        String media;
        int charset;
        String name;
        String filename;
        String start;
        String type;
    }

    private final byte[] data;
    private int pos;
    private ContentType pduContentType;

    public PduParser(byte[] pduData) {
        data = pduData;
        pos = 0;
    }

    /**
     * Parses the PDU. Notification, delivery and read reports, acknowledgements and the other
     * header-only types give their own classes; M-Send.req and M-Retrieve.conf carry their body.
     */
    public SettingsWrapper parse() {
        if (data == null) {
            return null;
        }
        try {
            PduHeaders headers = parseHeaders();
            int type = headers.getInt(PduHeaders.MESSAGE_TYPE);
            switch (type) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new AttachmentCallback(headers, parseBodyIfAny());
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                if (headers.getByteValue(PduHeaders.CONTENT_LOCATION) == null
                        || headers.getByteValue(PduHeaders.TRANSACTION_ID) == null) {
                    return null;
                }
                return new DataMessage(headers);
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new MmsPdu(headers, parseBodyIfAny());
            case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                return new SetDataCommand(headers);
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return new ReportPdu(headers);
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                return new BytesRequest(headers);
            case 0:
                return null;
            default:
                // Send.conf, NotifyResp.ind, Read-Rec.ind and the rest: headers only.
                return new SettingsWrapper(headers);
            }
        } catch (RuntimeException e) {
            // Truncated or malformed data.
            return null;
        } catch (ServiceException e) {
            return null;
        }
    }

    private FileRegistry parseBodyIfAny() {
        FileRegistry body = new FileRegistry();
        if (pduContentType == null || pos >= data.length) {
            return body;
        }
        String media = pduContentType.media == null ? "" : pduContentType.media.toLowerCase(Locale.US);
        if (media.startsWith("application/vnd.wap.multipart.") || media.startsWith("multipart/")) {
            parseMultipart(body, data.length);
        } else {
            // A single-part message: the rest of the PDU is that part.
            Resource part = new Resource();
            part.setContentType(pduContentType.media.getBytes());
            part.setCharset(pduContentType.charset);
            if (pduContentType.name != null) {
                part.setName(pduContentType.name.getBytes());
            }
            byte[] bytes = new byte[data.length - pos];
            System.arraycopy(data, pos, bytes, 0, bytes.length);
            part.setData(bytes);
            part.setPath("text_0.txt".getBytes());
            body.add(part);
        }
        return body;
    }

    // ---- headers ----

    private PduHeaders parseHeaders() throws ServiceException {
        PduHeaders headers = new PduHeaders();
        while (pos < data.length) {
            int field = data[pos] & 0xFF;
            if ((field & 0x80) == 0) {
                // An application header: token text, then its text value.
                readTextString();
                if (pos < data.length) {
                    readTextString();
                }
                continue;
            }
            pos++;
            switch (field) {
            case PduHeaders.MESSAGE_TYPE:
                headers.setInt(readOctet(), field);
                break;
            case PduHeaders.MMS_VERSION:
                headers.setInt(readShortInteger(), field);
                break;
            case PduHeaders.DELIVERY_REPORT:
            case PduHeaders.PRIORITY:
            case PduHeaders.READ_REPORT:
            case PduHeaders.REPORT_ALLOWED:
            case PduHeaders.RESPONSE_STATUS:
            case PduHeaders.SENDER_VISIBILITY:
            case PduHeaders.STATUS:
            case PduHeaders.RETRIEVE_STATUS:
            case PduHeaders.READ_STATUS:
            case PduHeaders.REPLY_CHARGING:
            case 0xA2: case 0xA3: case 0xA5: case 0xA7: case 0xB1: case 0xB4:
            case 0xBA: case 0xBB: case 0xBC: case 0xBF:
                headers.setInt(readOctet(), field);
                break;
            case PduHeaders.MESSAGE_CLASS: {
                int b = data[pos] & 0xFF;
                if (b >= 0x80) {
                    headers.setInt(readOctet(), field);
                } else {
                    headers.setByteValue(readTextString(), field);
                }
                break;
            }
            case PduHeaders.DATE:
            case PduHeaders.MESSAGE_SIZE:
            case PduHeaders.REPLY_CHARGING_SIZE:
                headers.setLong(readLongInteger(), field);
                break;
            case PduHeaders.DELIVERY_TIME:
            case PduHeaders.EXPIRY:
            case PduHeaders.REPLY_CHARGING_DEADLINE: {
                int length = readValueLength();
                int end = pos + length;
                int token = readOctet();
                long value = readLongInteger();
                if (token == 0x81) {
                    // Relative: seconds from now.
                    value += System.currentTimeMillis() / 1000L;
                }
                headers.setLong(value, field);
                pos = end;
                break;
            }
            case PduHeaders.FROM: {
                int length = readValueLength();
                int end = pos + length;
                int token = readOctet();
                if (token == 0x80 && pos < end) {
                    headers.setDataBlock(readEncodedString(), field);
                }
                pos = end;
                break;
            }
            case PduHeaders.BCC:
            case PduHeaders.CC:
            case PduHeaders.TO:
                headers.appendDataBlock(readEncodedString(), field);
                break;
            case PduHeaders.RESPONSE_TEXT:
            case PduHeaders.SUBJECT:
            case PduHeaders.RETRIEVE_TEXT:
            case 0xA6: case 0xB5: case 0xB6:
                headers.setDataBlock(readEncodedString(), field);
                break;
            case PduHeaders.CONTENT_LOCATION:
            case PduHeaders.MESSAGE_ID:
            case PduHeaders.TRANSACTION_ID:
            case PduHeaders.REPLY_CHARGING_ID:
            case 0xB7: case 0xB8: case 0xB9: case 0xBD: case 0xBE:
                headers.setByteValue(readTextString(), field);
                break;
            case PduHeaders.CONTENT_TYPE: {
                pduContentType = readContentType();
                headers.setByteValue(pduContentType.media.getBytes(), field);
                // Content-Type is the last header; the body follows.
                return headers;
            }
            default:
                skipValue();
                break;
            }
        }
        return headers;
    }

    // ---- multipart body ----

    private void parseMultipart(FileRegistry body, int limit) {
        int count = readUintvar();
        for (int i = 0; i < count && pos < limit; i++) {
            int headersLength = readUintvar();
            int dataLength = readUintvar();
            int headersEnd = pos + headersLength;
            ContentType ct = readContentType();
            Resource part = new Resource();
            part.setContentType(ct.media.getBytes());
            part.setCharset(ct.charset);
            if (ct.name != null) {
                part.setName(ct.name.getBytes());
            }
            if (ct.filename != null) {
                part.setChecksum(ct.filename.getBytes());
            }
            String transferEncoding = null;
            while (pos < headersEnd) {
                int field = data[pos] & 0xFF;
                if (field >= 0x80) {
                    pos++;
                    switch (field) {
                    case 0x8E: // Content-Location
                        part.setPath(readTextString());
                        break;
                    case 0xC0: // Content-ID
                        part.setTag(readTextString());
                        break;
                    case 0xAE: // Content-Disposition
                    case 0xC5: {
                        int length = readValueLength();
                        int end = pos + length;
                        int b = data[pos] & 0xFF;
                        if (b >= 0x80) {
                            int token = readOctet();
                            part.setDisposition((token == 0x80 ? "form-data"
                                    : token == 0x81 ? "attachment" : "inline").getBytes());
                        } else {
                            part.setDisposition(readTextString());
                        }
                        if (pos < end) {
                            ContentType params = new ContentType();
                            readParameters(params, end);
                            if (params.filename != null) {
                                part.setChecksum(params.filename.getBytes());
                            }
                            if (params.name != null && part.getName() == null) {
                                part.setName(params.name.getBytes());
                            }
                        }
                        pos = end;
                        break;
                    }
                    default:
                        skipValue();
                        break;
                    }
                } else {
                    String name = new String(readTextString());
                    String value = pos < headersEnd ? new String(readTextString()) : "";
                    if ("content-transfer-encoding".equalsIgnoreCase(name)) {
                        transferEncoding = value.trim().toLowerCase(Locale.US);
                    } else if ("content-location".equalsIgnoreCase(name)) {
                        part.setPath(value.getBytes());
                    } else if ("content-id".equalsIgnoreCase(name)) {
                        part.setTag(value.getBytes());
                    }
                }
            }
            pos = headersEnd;
            if (dataLength < 0 || dataLength > data.length - pos) {
                throw new IllegalArgumentException("Part data length " + dataLength + " exceeds PDU");
            }
            byte[] partData = new byte[dataLength];
            System.arraycopy(data, pos, partData, 0, dataLength);
            pos += dataLength;

            String media = ct.media.toLowerCase(Locale.US);
            if (media.startsWith("application/vnd.wap.multipart.") || media.startsWith("multipart/")) {
                // A nested multipart (e.g. alternative) is flattened into this body.
                PduParser nested = new PduParser(partData);
                nested.parseMultipart(body, partData.length);
                continue;
            }
            if ("base64".equals(transferEncoding)) {
                partData = android.util.Base64.decode(partData, android.util.Base64.DEFAULT);
            } else if ("quoted-printable".equals(transferEncoding)) {
                partData = QuotedPrintableDecoder.decode(partData);
            }
            part.setData(partData);
            if (part.getTag() == null && part.getPath() == null && part.getName() == null
                    && part.getChecksum() == null) {
                part.setPath(("part" + body.size()).getBytes());
            }
            if (media.equals("application/smil") && body.size() > 0) {
                body.insert(0, part);
            } else {
                body.add(part);
            }
        }
    }

    // ---- content type ----

    private ContentType readContentType() {
        ContentType ct = new ContentType();
        int b = data[pos] & 0xFF;
        if (b >= 0x80) {
            ct.media = wellKnownMedia(readShortInteger());
        } else if (b >= 32) {
            ct.media = new String(readTextString());
        } else {
            int length = readValueLength();
            int end = pos + length;
            b = data[pos] & 0xFF;
            if (b >= 0x80 || b <= 30) {
                ct.media = wellKnownMedia((int) readIntegerValue());
            } else {
                ct.media = new String(readTextString());
            }
            readParameters(ct, end);
            pos = end;
        }
        return ct;
    }

    private static String wellKnownMedia(int number) {
        if (number >= 0 && number < CONTENT_TYPES.length) {
            return CONTENT_TYPES[number];
        }
        return "application/octet-stream";
    }

    private void readParameters(ContentType ct, int end) {
        while (pos < end) {
            int b = data[pos] & 0xFF;
            if (b >= 0x80 || b <= 30) {
                int token = (int) readIntegerValue();
                switch (token) {
                case 0x01: { // charset
                    int c = data[pos] & 0xFF;
                    if (c >= 0x80 || c <= 30) {
                        ct.charset = (int) readIntegerValue();
                    } else {
                        ct.charset = DataBlock.CharsetNames.getMib(new String(readTextString()));
                    }
                    break;
                }
                case 0x03: // type (integer)
                    ct.type = wellKnownMedia((int) readIntegerValue());
                    break;
                case 0x09: { // type of multipart/related
                    int c = data[pos] & 0xFF;
                    ct.type = c >= 0x80 ? wellKnownMedia(readShortInteger()) : new String(readTextString());
                    break;
                }
                case 0x05:
                case 0x17:
                    ct.name = new String(readTextString());
                    break;
                case 0x06:
                case 0x18:
                    ct.filename = new String(readTextString());
                    break;
                case 0x0A:
                case 0x19:
                    ct.start = new String(readTextString());
                    break;
                case 0x00: // Q
                    readUintvar();
                    break;
                default:
                    skipValue();
                    break;
                }
            } else {
                String name = new String(readTextString()).toLowerCase(Locale.US);
                String value = null;
                int c = data[pos] & 0xFF;
                if (c == 0) {
                    pos++;
                } else if (c >= 0x80 || c <= 30) {
                    value = Long.toString(readIntegerValue());
                } else {
                    value = new String(readTextString());
                }
                if ("charset".equals(name) && value != null) {
                    ct.charset = DataBlock.CharsetNames.getMib(value);
                } else if ("name".equals(name)) {
                    ct.name = value;
                } else if ("filename".equals(name)) {
                    ct.filename = value;
                } else if ("start".equals(name)) {
                    ct.start = value;
                } else if ("type".equals(name)) {
                    ct.type = value;
                }
            }
        }
    }

    // ---- primitive encodings ----

    private int readOctet() {
        return data[pos++] & 0xFF;
    }

    private int readShortInteger() {
        return readOctet() & 0x7F;
    }

    /** Short-length (at most 8) followed by that many big-endian octets. */
    private long readLongInteger() {
        int length = readOctet();
        if (length > 8) {
            throw new IllegalArgumentException("Long-integer too long: " + length);
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | readOctet();
        }
        return value;
    }

    private long readIntegerValue() {
        int b = data[pos] & 0xFF;
        if (b >= 0x80) {
            return readShortInteger();
        }
        return readLongInteger();
    }

    private int readUintvar() {
        int value = 0;
        int b;
        do {
            b = readOctet();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private int readValueLength() {
        int b = readOctet();
        if (b <= 30) {
            return b;
        }
        if (b == 31) {
            return readUintvar();
        }
        throw new IllegalArgumentException("Bad value-length " + b);
    }

    /** A text string up to its NUL; a leading quote octet (127 or '"') is dropped. */
    private byte[] readTextString() {
        if (pos < data.length && ((data[pos] & 0xFF) == 127 || data[pos] == '"')) {
            pos++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < data.length && data[pos] != 0) {
            out.write(data[pos++]);
        }
        pos++; // the NUL
        return out.toByteArray();
    }

    private DataBlock readEncodedString() {
        int b = data[pos] & 0xFF;
        if (b <= 31) {
            int length = readValueLength();
            int end = pos + length;
            int charset;
            int c = data[pos] & 0xFF;
            if (c >= 0x80 || c <= 30) {
                charset = (int) readIntegerValue();
            } else {
                charset = DataBlock.CharsetNames.getMib(new String(readTextString()));
            }
            byte[] text = pos < end ? readTextString() : new byte[0];
            pos = end;
            return new DataBlock(charset, text);
        }
        return new DataBlock(DataBlock.CHARSET_ANY, readTextString());
    }

    /** Skips one value of an unrecognised field by its general WSP form. */
    private void skipValue() {
        int b = data[pos] & 0xFF;
        if (b <= 30) {
            pos += 1 + b;
        } else if (b == 31) {
            pos++;
            int length = readUintvar();
            pos += length;
        } else if (b < 128) {
            readTextString();
        } else {
            pos++;
        }
    }
}
