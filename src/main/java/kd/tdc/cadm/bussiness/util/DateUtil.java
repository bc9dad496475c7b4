/*
 * Tells whether a date falls on the current calendar day in the JVM default time zone; a null date
 * throws NullPointerException.
 */
package kd.tdc.cadm.bussiness.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * @description:日期工具
 */
public class DateUtil {

    /**
     * 是否为今天（当前日历日）
     */
    public static boolean isToday(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
    }
}
