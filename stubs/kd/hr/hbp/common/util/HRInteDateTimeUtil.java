// Stand-in for the HR base layer's date display: the format configured for a field of an entity (date fields
// whose key ends in "time" show date and minutes, the others the date).
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRInteDateTimeUtil {
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return new SimpleDateFormat(fieldKey.endsWith("time") ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").format(date);
    }
}
