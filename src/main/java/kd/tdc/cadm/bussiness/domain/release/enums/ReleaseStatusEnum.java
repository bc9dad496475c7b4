/*
 * Defines release statuses, each with a stored code, a display name and a status type.
 * getEnumByNum maps a stored code back to its constant, while the two can... checks compare the
 * code directly with the constants' codes.
 */
package kd.tdc.cadm.bussiness.domain.release.enums;

import java.util.Arrays;

import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * @description:发布状态（列表按状态升序，待处理的在前）
 */
public enum ReleaseStatusEnum {
    NOT_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    BE_RELEASE("1", "待发布", StatusTypeEnum.UNDERWAY),
    RE_PUBLICIZED("2", "待重新发布", StatusTypeEnum.UNDERWAY),
    BE_EFFECTIVE("3", "待生效", StatusTypeEnum.UNDERWAY),
    COMPLETED("4", "已完成", StatusTypeEnum.COMPLETED),
    DEL("9", "已删除", StatusTypeEnum.INVALID);

    private final String num;
    private final String name;
    private final StatusTypeEnum statusType;

    ReleaseStatusEnum(String num, String name, StatusTypeEnum statusType) {
        this.num = num;
        this.name = name;
        this.statusType = statusType;
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static ReleaseStatusEnum getEnumByNum(String num) {
        // Returns null for any code other than 0, 1, 2, 3, 4 and 9.
        return Arrays.stream(values()).filter(value -> value.num.equals(num)).findFirst().orElse(null);
    }

    /**
     * 可发布：待发布、待重新发布
     */
    public static boolean canBeRelease(String num) {
        // Only "1" and "2" pass. A null argument is simply false because equals is called on the
        // constant.
        return BE_RELEASE.num.equals(num) || RE_PUBLICIZED.num.equals(num);
    }

    /**
     * 可撤回：已发布、尚未生效（待生效）
     */
    public static boolean canBeWithdraw(String num) {
        // Only "3" can be withdrawn; COMPLETED ("4") no longer can.
        return BE_EFFECTIVE.num.equals(num);
    }
}
