// Stand-in for the HR base layer's date helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Reads the text from its start with the pattern; text after the date is ignored. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }

    /** The date at midnight. */
    public static Date truncateDate(Date date) {
        try {
            return parseDate(format(date, "yyyy-MM-dd"), "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a's day comes after b's day. */
    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }

    /** Whether a's day comes before b's day. */
    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    public static boolean dayEquals(Date a, Date b) {
        return truncateDate(a).equals(truncateDate(b));
    }
}
