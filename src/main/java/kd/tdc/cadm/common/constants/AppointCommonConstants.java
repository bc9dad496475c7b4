package kd.tdc.cadm.common.constants;

import java.math.BigDecimal;

/**
 * @description:任免公共常量
 */
public class AppointCommonConstants {
    /**
     * 一天的毫秒数
     */
    public static final BigDecimal MILLISECONDS_IN_A_DAY = BigDecimal.valueOf(24L * 60 * 60 * 1000);
}
