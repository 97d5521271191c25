package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * An encoded string of an MMS header: the raw text bytes plus the MIBenum of their character set
 * (106 is UTF-8, 4 is ISO-8859-1, 3 is US-ASCII, 0 means not given).
 */
public class DataBlock implements Cloneable {
    public static final int CHARSET_ANY = 0;
    public static final int CHARSET_US_ASCII = 3;
    public static final int CHARSET_ISO_8859_1 = 4;
    public static final int CHARSET_UTF_8 = 106;

    private int charset;
    private byte[] data;

    public DataBlock(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("DataBlock: null text");
        }
        this.charset = charset;
        this.data = data.clone();
    }

    public DataBlock(byte[] data) {
        this(CHARSET_UTF_8, data);
    }

    public DataBlock(String text) {
        this(CHARSET_UTF_8, utf8(text));
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public int getCharacterSet() {
        return charset;
    }

    public void setCharacterSet(int charset) {
        this.charset = charset;
    }

    public byte[] getTextString() {
        return data.clone();
    }

    public void setTextString(byte[] text) {
        if (text == null) {
            throw new NullPointerException("DataBlock: null text");
        }
        data = text.clone();
    }

    /**
     * Decodes the bytes with their character set; an unknown or absent set is read as ISO-8859-1.
     */
    public String getString() {
        if (charset == CHARSET_ANY) {
            return new String(data);
        }
        String name = CharsetNames.getName(charset);
        if (name != null) {
            try {
                return new String(data, name);
            } catch (UnsupportedEncodingException e) {
                // falls through to ISO-8859-1
            }
        }
        try {
            return new String(data, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public void appendTextString(byte[] text) {
        byte[] joined = new byte[data.length + text.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(text, 0, joined, data.length, text.length);
        data = joined;
    }

    @Override
    public DataBlock clone() {
        return new DataBlock(charset, data);
    }

    /** One DataBlock per string; null for a null or empty array. */
    public static DataBlock[] encodeStrings(String[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        ArrayList<DataBlock> list = new ArrayList<DataBlock>(values.length);
        for (String value : values) {
            if (value != null) {
                list.add(new DataBlock(value));
            }
        }
        return list.toArray(new DataBlock[list.size()]);
    }

    /** The strings of the blocks joined by ";". */
    public static String concat(DataBlock[] blocks) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < blocks.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append(blocks[i].getString());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** MIBenum numbers (as used in WSP) to Java charset names. */
    static final class CharsetNames {
        private CharsetNames() {
        }

        static String getName(int mib) {
            switch (mib) {
            case 3: return "us-ascii";
            case 4: return "iso-8859-1";
            case 5: return "iso-8859-2";
            case 6: return "iso-8859-3";
            case 7: return "iso-8859-4";
            case 8: return "iso-8859-5";
            case 9: return "iso-8859-6";
            case 10: return "iso-8859-7";
            case 11: return "iso-8859-8";
            case 12: return "iso-8859-9";
            case 17: return "shift_jis";
            case 106: return "utf-8";
            case 113: return "gbk";
            case 114: return "gb18030";
            case 1000: return "iso-10646-ucs-2";
            case 1013: return "utf-16be";
            case 1014: return "utf-16le";
            case 1015: return "utf-16";
            case 2025: return "gb2312";
            case 2026: return "big5";
            default: return null;
            }
        }

        static int getMib(String name) {
            if (name == null) {
                return 0;
            }
            String n = name.trim().toLowerCase();
            int[] mibs = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 106, 113, 114, 1000, 1013, 1014, 1015, 2025, 2026};
            for (int mib : mibs) {
                if (getName(mib).equals(n)) {
                    return mib;
                }
            }
            if (n.equals("utf8")) {
                return 106;
            }
            return 0;
        }
    }
}
