package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header fields of one MMS PDU, keyed by their WAP field number (0x81 BCC ... 0xBF). Octet
 * fields hold an int, date/size fields a long, text fields bytes, and the address and subject
 * fields encoded strings (DataBlock); To, Cc and Bcc hold several.
 */
public class PduHeaders {
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int DELIVERY_TIME = 0x87;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SENDER_VISIBILITY = 0x94;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;
    public static final int REPLY_CHARGING = 0x9C;
    public static final int REPLY_CHARGING_DEADLINE = 0x9D;
    public static final int REPLY_CHARGING_ID = 0x9E;
    public static final int REPLY_CHARGING_SIZE = 0x9F;
    public static final int PREVIOUSLY_SENT_BY = 0xA0;
    public static final int PREVIOUSLY_SENT_DATE = 0xA1;

    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    public static final int VALUE_YES = 0x80;
    public static final int VALUE_NO = 0x81;
    public static final int CURRENT_MMS_VERSION = 0x12;

    private final HashMap<Integer, Object> fields = new HashMap<Integer, Object>();

    public PduHeaders() {
    }

    /**
     * Sets an octet field. The message type must be one of the WAP message types (0x80-0x97),
     * and every other octet value must fit in one octet.
     */
    public void setInt(int value, int field) throws ServiceException {
        if (field == MESSAGE_TYPE) {
            if (value < 0x80 || value > 0x97) {
                throw new ServiceException("Invalid message type " + value);
            }
        } else if (value < 0 || value > 0xFF) {
            throw new ServiceException("Invalid octet value " + value + " for field " + field);
        }
        fields.put(field, Integer.valueOf(value));
    }

    /** The octet value, or 0 when the field is absent. */
    public int getInt(int field) {
        Object v = fields.get(field);
        return v instanceof Integer ? ((Integer) v).intValue() : 0;
    }

    public void setLong(long value, int field) {
        fields.put(field, Long.valueOf(value));
    }

    /** The long value, or -1 when the field is absent. */
    public long getLongValue(int field) {
        Object v = fields.get(field);
        return v instanceof Long ? ((Long) v).longValue() : -1L;
    }

    public void setByteValue(byte[] value, int field) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
    }

    public byte[] getByteValue(int field) {
        Object v = fields.get(field);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public void setDataBlock(DataBlock value, int field) {
        if (value == null) {
            fields.remove(field);
        } else {
            fields.put(field, value);
        }
    }

    /** A single encoded string; for a list field, its first entry. */
    public DataBlock getDataBlock(int field) {
        Object v = fields.get(field);
        if (v instanceof DataBlock) {
            return (DataBlock) v;
        }
        if (v instanceof DataBlock[]) {
            DataBlock[] list = (DataBlock[]) v;
            return list.length > 0 ? list[0] : null;
        }
        return null;
    }

    public void setDataBlocks(DataBlock[] values, int field) {
        if (values == null) {
            fields.remove(field);
        } else {
            fields.put(field, values.clone());
        }
    }

    public DataBlock[] getDataBlocks(int field) {
        Object v = fields.get(field);
        if (v instanceof DataBlock[]) {
            return (DataBlock[]) v;
        }
        if (v instanceof DataBlock) {
            return new DataBlock[] { (DataBlock) v };
        }
        return null;
    }

    /** Adds one encoded string to a list field (To, Cc, Bcc). */
    public void appendDataBlock(DataBlock value, int field) {
        ArrayList<DataBlock> list = new ArrayList<DataBlock>();
        DataBlock[] old = getDataBlocks(field);
        if (old != null) {
            for (DataBlock b : old) {
                list.add(b);
            }
        }
        list.add(value);
        fields.put(field, list.toArray(new DataBlock[list.size()]));
    }

    public boolean has(int field) {
        return fields.containsKey(field);
    }

    /** The field numbers present, ascending. */
    public int[] getFields() {
        Integer[] keys = fields.keySet().toArray(new Integer[0]);
        java.util.Arrays.sort(keys);
        int[] out = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            out[i] = keys[i];
        }
        return out;
    }

    Object getRaw(int field) {
        return fields.get(field);
    }
}
