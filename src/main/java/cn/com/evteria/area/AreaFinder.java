package cn.com.evteria.area;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Finds the area of a phone number in the area database filled by AreaLoader: special numbers
 * by the whole number, mobile numbers by their first seven digits, fixed-line numbers by their
 * area code. An unknown number gives the area "未知".
 */
public class AreaFinder {
    private static final String[] DIAL_PREFIXES = { "17951", "17911", "12593", "10193", "12520" };

    private final Context context;

    public AreaFinder(Context context) {
        this.context = context;
    }

    /**
     * @param number the number as typed or stored
     * @param withOperator whether a mobile area is followed by its operator, e.g. "北京 移动"
     * @return the area, or null for an empty number
     */
    public AreaInfo findArea(String number, boolean withOperator) {
        String digits = stripNumber(number);
        if (digits == null || digits.length() == 0) {
            return null;
        }
        SQLiteDatabase db = AreaLoader.openDatabase(context);

        String name = queryOne(db, AreaLoader.TABLE_SPECIAL, "name", "number", digits);
        if (name != null) {
            return new AreaInfo(digits, name, null);
        }

        if (digits.length() >= 7 && digits.charAt(0) == '1') {
            Cursor cursor = db.query(AreaLoader.TABLE_MOBILE, new String[] {"area", "operator"},
                    "prefix=?", new String[] {digits.substring(0, 7)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    String area = cursor.getString(0);
                    String operator = cursor.getString(1);
                    if (withOperator && operator != null && operator.length() > 0) {
                        area = area + " " + operator;
                    }
                    return new AreaInfo(digits, area, operator);
                }
            } finally {
                cursor.close();
            }
        } else if (digits.length() >= 3 && digits.charAt(0) == '0') {
            // Three-digit codes (010, 02x) are tried before four-digit ones.
            for (int len = 3; len <= 4 && len <= digits.length(); len++) {
                String area = queryOne(db, AreaLoader.TABLE_CODE, "area", "code", digits.substring(0, len));
                if (area != null) {
                    return new AreaInfo(digits, area, null);
                }
            }
        }
        return new AreaInfo(digits, AreaInfo.UNKNOWN, null);
    }

    private static String queryOne(SQLiteDatabase db, String table, String column, String key, String value) {
        Cursor cursor = db.query(table, new String[] {column}, key + "=?", new String[] {value},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Keeps the digits and drops country code and dial-through prefixes. */
    static String stripNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        String digits = sb.toString();
        for (String prefix : DIAL_PREFIXES) {
            if (digits.startsWith(prefix) && digits.length() > prefix.length() + 6) {
                digits = digits.substring(prefix.length());
                break;
            }
        }
        boolean international = number.trim().startsWith("+86") || digits.startsWith("0086");
        if (digits.startsWith("0086")) {
            digits = digits.substring(4);
        } else if (international) {
            digits = digits.substring(2);
        } else if (digits.startsWith("86") && digits.length() == 13) {
            digits = digits.substring(2);
        }
        // After the country code a fixed-line number lacks its leading 0 (Beijing: +86 10 ...).
        if (international && digits.length() > 0 && digits.charAt(0) != '0'
                && !(digits.length() == 11 && digits.charAt(0) == '1' && digits.charAt(1) != '0')) {
            digits = "0" + digits;
        }
        return digits;
    }
}
