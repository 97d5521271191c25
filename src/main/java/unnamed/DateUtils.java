/*
 * Static helpers that turn the current clock and a day of the month into midnight timestamps,
 * format epoch milliseconds and Dates as text, and test a value against a window chosen by the
 * default time zone. Every Calendar comes from Calendar.getInstance and every formatter is built
 * per call, so results follow the device's default zone and locale. The two time-or-date
 * formatters share the private isSameDay check, and no state is kept between calls.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateUtils {
    /**
     * Blocks instantiation, since every member is static.
     */
    private DateUtils() {
    }

    /**
     * Returns midnight of the given day in the current month when today is already on or past it,
     * otherwise in the previous month, clamped to that month's length. Example: on the 10th with
     * day 31, the previous month is taken, and a 28-day February turns 31 into 28.
     */
    public static long getMillisOfDayInMonth(int day) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int nowDay = cal.get(Calendar.DAY_OF_MONTH);
        // Field 5 is Calendar.DATE, so this is the current month's length, which stays in use when
        // the day is not ahead of today.
        int tRange = cal.getActualMaximum(5);
        if (nowDay < day) {
            if (month == 0) {
                year--;
                month = 11;
            } else {
                month--;
            }
            // Setting day 1 first keeps a current day such as the 30th from rolling into the next
            // month before the target month's length is read.
            cal.set(year, month, 1, 0, 0, 0);
            tRange = cal.getActualMaximum(5);
        }
        // Any day at or past the month's last day resolves to that last day.
        if (day >= tRange) {
            day = tRange;
        }
        cal.set(year, month, day, 0, 0, 0);
        // The six-field set leaves the clock's milliseconds in place, so they are cleared here to
        // give an exact midnight.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Picks the given day in the next month when today (a caller-supplied day number, not read
     * from the clock) is on or past it, else in the current month, clamped to that month's length.
     * Example: day 31 with today 31 in January gives the last day of February.
     */
    public static long getMillisOfDayRange(int day, int today) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        if (today >= day) {
            // From December, month 12 rolls to January of the next year because Calendar is
            // lenient by default; day 1 is set first so getActualMaximum reads the target month.
            cal.set(year, month + 1, 1, 0, 0, 0);
            int tRange = cal.getActualMaximum(5);
            if (day > tRange) {
                cal.set(year, month + 1, tRange, 0, 0, 0);
            } else {
                cal.set(year, month + 1, day, 0, 0, 0);
            }
        } else {
            cal.set(year, month, 1, 0, 0, 0);
            int tRange = cal.getActualMaximum(5);
            if (day > tRange) {
                cal.set(year, month, tRange, 0, 0, 0);
            } else {
                cal.set(year, month, day, 0, 0, 0);
            }
        }
        return cal.getTimeInMillis();
    }

    /**
     * Four-digit year and two-digit month and day, each followed by its Chinese marker, in the
     * default time zone.
     */
    public static String formatChineseDate(long t) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(new Date(t));
    }

    /**
     * A time on the same calendar day as now gives 24-hour time with an unpadded hour, such as
     * 9:05; otherwise month and day with Chinese markers, with +1 because MONTH is zero-based.
     */
    public static String formatTimeOrDate(long time, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        if (isSameDay(time, now)) {
            return String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        return String.format("%d月%d日", 1 + cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A null Date formats the current moment as eight digits: year, month, day.
     */
    public static String formatCompactDate(Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        if (dt == null) {
            return sdf.format(new Date());
        }
        return sdf.format(dt);
    }

    /**
     * 24-hour clock with a zero-padded hour and minute.
     */
    public static String formatHourMinute(long time) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        return f.format(new Date(time));
    }

    /**
     * A same-day time shows as hour:minute; any other adds year, month and day with Chinese
     * markers before the time.
     */
    public static String formatTimeOrFullDate(long time, long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        if (isSameDay(time, now)) {
            return String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
        return String.format("%d年%d月%d日 %d:%02d", cal.get(Calendar.YEAR), 1 + cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * A null Date formats the current moment.
     */
    public static String formatDateTime(Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (dt == null) {
            return sdf.format(new Date());
        }
        return sdf.format(dt);
    }

    /**
     * Reads year, month and day of both instants from one reused Calendar in the default time
     * zone; the day matches only when all three fields are equal.
     */
    private static boolean isSameDay(long t1, long t2) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t2);
        int y1 = cal.get(Calendar.YEAR);
        int m1 = cal.get(Calendar.MONTH);
        int d1 = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTimeInMillis(t1);
        int d2 = cal.get(Calendar.DAY_OF_MONTH);
        int m2 = cal.get(Calendar.MONTH);
        int y2 = cal.get(Calendar.YEAR);
        return d1 == d2 && m1 == m2 && y1 == y2;
    }

    // The accepted range of t depends on the whole-hour raw offset of the default time zone.
    public static boolean isWithinDailyWindow(long t) {
        // Integer division truncates toward zero, so +5:30 (19,800,000 ms) maps to 5 and -3:30 to
        // -3. Positive and negative offsets of the same size share one window, both bounds are
        // exclusive, and -12 or anything beyond 13 falls to the default false.
        switch (SimpleTimeZone.getDefault().getRawOffset() / 3600000) {
            case -11:
            case 11:
                return t > 39540 && t < 39660;
            case -10:
            case 10:
                return t > 35940 && t < 36060;
            case -9:
            case 9:
                return t > 32340 && t < 32460;
            case -8:
            case 8:
                return t > 28200 && t < 29400;
            case -7:
            case 7:
                return t > 25140 && t < 25260;
            case -6:
            case 6:
                return t > 21540 && t < 21660;
            case -5:
            case 5:
                return t > 17940 && t < 18060;
            case -4:
            case 4:
                return t > 14340 && t < 14460;
            case -3:
            case 3:
                return t > 10740 && t < 10860;
            case -2:
            case 2:
                return t > 7140 && t < 7260;
            case -1:
            case 1:
                return t > 3540 && t < 3660;
            case 12:
                return t > 43140 && t < 43260;
            case 13:
                return t > 46740 && t < 46860;
            default:
                return false;
        }
    }
}
