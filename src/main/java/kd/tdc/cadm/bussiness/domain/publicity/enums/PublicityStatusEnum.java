/*
 * Defines publicity statuses, each with a stored code, a display name and a status type, and
 * answers which actions a stored code allows. Each can... check and isViewStatus maps the code
 * through getEnumByStatus and then tests membership with the private in helper. A null code, or a
 * code that no constant carries, therefore makes every check false.
 */
package kd.tdc.cadm.bussiness.domain.publicity.enums;

import java.util.Arrays;

import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * @description:公示状态（列表按状态升序，待处理的在前）
 */
public enum PublicityStatusEnum {
    NOT_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    BE_PUBLIC("1", "待公示", StatusTypeEnum.UNDERWAY),
    RE_PUBLICIZED("2", "待重新公示", StatusTypeEnum.UNDERWAY),
    BE_EFFECTIVE("3", "待生效", StatusTypeEnum.UNDERWAY),
    IN_PUBLIC("4", "公示中", StatusTypeEnum.UNDERWAY),
    BE_SUBMIT("5", "待提交", StatusTypeEnum.UNDERWAY),
    COMPLETED("6", "已完成", StatusTypeEnum.COMPLETED),
    TERMINATED("7", "已终止", StatusTypeEnum.INVALID),
    DEL("9", "已删除", StatusTypeEnum.INVALID);

    private final String pubStatus;
    private final String name;
    private final StatusTypeEnum statusType;

    PublicityStatusEnum(String pubStatus, String name, StatusTypeEnum statusType) {
        this.pubStatus = pubStatus;
        this.name = name;
        this.statusType = statusType;
    }

    public String getPubStatus() {
        return pubStatus;
    }

    public String getName() {
        return name;
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static PublicityStatusEnum getEnumByStatus(String status) {
        // Returns the first constant whose code equals the argument, or null.
        return Arrays.stream(values()).filter(value -> value.pubStatus.equals(status)).findFirst().orElse(null);
    }

    /**
     * 可发起公示：待公示、待重新公示
     */
    public static boolean canBePublicity(String status) {
        return in(status, BE_PUBLIC, RE_PUBLICIZED);
    }

    /**
     * 可撤回公示：已发起公示、尚未提交结果（待生效、公示中、待提交）
     */
    public static boolean canBeWithdraw(String status) {
        return in(status, BE_EFFECTIVE, IN_PUBLIC, BE_SUBMIT);
    }

    /**
     * 可提交公示结果：待提交
     */
    public static boolean canSubmit(String status) {
        return in(status, BE_SUBMIT);
    }

    /**
     * 可保存：待公示、待重新公示、待提交
     */
    public static boolean canSave(String status) {
        return in(status, BE_PUBLIC, RE_PUBLICIZED, BE_SUBMIT);
    }

    /**
     * 只读打开：待生效、公示中、已完成、已终止
     */
    public static boolean isViewStatus(String status) {
        // BE_SUBMIT is savable and not view-only. NOT_TRIGGER and DEL fall into none of the groups
        // checked here.
        return in(status, BE_EFFECTIVE, IN_PUBLIC, COMPLETED, TERMINATED);
    }

    private static boolean in(String status, PublicityStatusEnum... statuses) {
        // An unknown code maps to null, and the given constants never include null, so contains is
        // false. For example, "4" gives IN_PUBLIC, which canBeWithdraw accepts and canSave
        // rejects.
        return Arrays.asList(statuses).contains(getEnumByStatus(status));
    }
}
