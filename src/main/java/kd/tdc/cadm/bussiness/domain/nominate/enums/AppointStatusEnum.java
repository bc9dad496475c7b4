/*
 * Lists appointment statuses, each with a stored value and a display name; getEnumByVal maps a
 * stored value back to its constant.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

import java.util.Arrays;

/**
 * @description:任免状态
 */
public enum AppointStatusEnum {
    WAIT_APPOINT("0", "暂缓任免"),
    ING_APPOINT("1", "任免中"),
    FINISH_APPOINT("2", "已任免"),
    TERMINATE_APPOINT("3", "已终止");

    private final String val;
    private final String name;

    AppointStatusEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    public static AppointStatusEnum getEnumByVal(String val) {
        // Scans the four constants in order; a null or unknown value yields null, for example "4".
        return Arrays.stream(values()).filter(status -> status.val.equals(val)).findFirst().orElse(null);
    }
}
