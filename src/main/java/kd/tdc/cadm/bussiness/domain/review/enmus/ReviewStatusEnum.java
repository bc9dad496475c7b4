/*
 * Defines review statuses, each with a stored code, a display name and a status type.
 * getEnumByStatus maps a code back to its constant, and canReview tells whether a review can still
 * be started.
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

import java.util.Arrays;

import kd.tdc.cadm.common.enums.StatusTypeEnum;

/**
 * @description:评议状态（列表按状态升序，待处理的在前）
 */
public enum ReviewStatusEnum {
    NOT_TRIGGER("0", "未触发", StatusTypeEnum.INVALID),
    BE_REVIEW("1", "待评议", StatusTypeEnum.UNDERWAY),
    IN_REVIEW("2", "评议中", StatusTypeEnum.UNDERWAY),
    /**
     * Declared before COMPLETED yet coded "9", so the order of values() differs from the order of
     * codes. Lookups match by code and are not affected.
     */
    DEL("9", "已删除", StatusTypeEnum.INVALID),
    COMPLETED("3", "已完成", StatusTypeEnum.COMPLETED);

    private final String reviewStatus;
    private final String name;
    private final StatusTypeEnum statusType;

    ReviewStatusEnum(String reviewStatus, String name, StatusTypeEnum statusType) {
        this.reviewStatus = reviewStatus;
        this.name = name;
        this.statusType = statusType;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getName() {
        return name;
    }

    public StatusTypeEnum getStatusType() {
        return statusType;
    }

    public static ReviewStatusEnum getEnumByStatus(String status) {
        // Returns null when nothing matches, for example for null or "4".
        return Arrays.stream(values()).filter(value -> value.reviewStatus.equals(status)).findFirst().orElse(null);
    }

    /**
     * 可发起评议：待评议、评议中
     */
    public static boolean canReview(String status) {
        // True only for "1" and "2"; a null status gives false because equals is called on the
        // constant.
        return BE_REVIEW.reviewStatus.equals(status) || IN_REVIEW.reviewStatus.equals(status);
    }
}
