package unnamed;

/**
 * Small string helpers of the data update.
 */
public class HashUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Lower-case hex of the bytes, two digits each. */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }
}
