/*
 * Static string checks and helpers used for recipient handling.
 */
package unnamed;

import android.text.TextUtils;

public class StringUtil {
    /**
     * Accepts digits, '-', '(' and ')' anywhere and '+' only as the first character, so
     * "+1(555)-0100" passes and "1+2" or "1 2" fails. Null returns false, and an empty string
     * returns true because the loop never runs.
     */
    public static boolean isPhoneNumeric(String number) {
        boolean numeric = false;

        if (number != null) {
            final int len = number.length();

            numeric = true;

            for (int i = 0; i < len; i++) {
                char ch = number.charAt(i);
                if (!(ch == '+' && i == 0) && !(ch >= '0' && ch <= '9') && ch != '-'
                        && ch != '(' && ch != ')') {
                    numeric = false;
                    break;
                }
            }

        }
        return numeric;
    }

    public static boolean isPhoneNumberValid(String number) {
        if (TextUtils.isEmpty(number)) {
            // No entry means it's ok to proceed.
            return true;
        }
        // A non-empty number must match the platform's PHONE pattern as a whole, not just contain
        // a match.
        return android.util.Patterns.PHONE.matcher(number).matches();
    }

    /**
     * Reverses char by char, so "abc" becomes "cba"; null is passed through.
     */
    public static String reverse(String str) {
        if (str == null) {
            return null;
        }
        String tmp = str;
        int len = tmp.length();
        StringBuilder dest = new StringBuilder(len);
        for (int i = (len -1); i >= 0; i--) {
            dest.append(tmp.charAt(i));
        }
        return dest.toString();
    }

    public static boolean hasNoSpaces(String str) {
        // Null counts as having no spaces.
        return str == null || !str.contains(" ");
    }

    /** Whether the string is null or has no characters. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
