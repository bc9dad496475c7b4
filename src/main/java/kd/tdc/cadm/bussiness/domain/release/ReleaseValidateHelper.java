/*
 * Cuts a date down to whole seconds by formatting it with a second-precision pattern and parsing
 * the text back.
 */
package kd.tdc.cadm.bussiness.domain.release;

import java.text.ParseException;
import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description:发布单校验与转换
 */
public class ReleaseValidateHelper {
    private static final String DEAL_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 处理时间精确到秒；没有时间时为 null
     */
    public static Date dateConvert(Date date) {
        try {
            // The round trip drops milliseconds: 10:15:30.750 becomes 10:15:30. A null input or a
            // parse failure gives null.
            return date == null ? null : HRDateTimeUtils.parseDate(HRDateTimeUtils.format(date, DEAL_TIME_PATTERN), DEAL_TIME_PATTERN);
        } catch (ParseException e) {
            return null;
        }
    }
}
