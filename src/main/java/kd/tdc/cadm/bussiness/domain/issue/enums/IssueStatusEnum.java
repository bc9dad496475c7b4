/*
 * Lists issue statuses, each with a stored code, a display name and a status type. getEnumByNumber
 * turns a stored code back into its constant so callers can read the name and type.
 */
package kd.tdc.cadm.bussiness.domain.issue.enums;

import java.util.Arrays;

import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * @description:签发状态（列表按状态升序，待处理的在前）
 */
public enum IssueStatusEnum {
    UN_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    TOBE_ISSUE("1", "待签发", StatusTypeEnum.UNDERWAY),
    ISSUED("2", "已签发", StatusTypeEnum.COMPLETED),
    DEL("9", "已删除", StatusTypeEnum.INVALID);

    private final String number;
    private final String name;
    private final StatusTypeEnum statusType;

    IssueStatusEnum(String number, String name, StatusTypeEnum statusType) {
        this.number = number;
        this.name = name;
        this.statusType = statusType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static IssueStatusEnum getEnumByNumber(String number) {
        // Returns null when no code matches, for example for null or "3". CadmFormService checks
        // for null before it reads the name or type.
        return Arrays.stream(values()).filter(value -> value.number.equals(number)).findFirst().orElse(null);
    }
}
