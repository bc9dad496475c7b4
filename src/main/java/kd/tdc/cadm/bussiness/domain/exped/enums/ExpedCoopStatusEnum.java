/*
 * Maps each exped cooperation bill status to its stored code, "1" to "4", and tells whether a
 * stored code still allows handling.
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

/**
 * @description:转正考察协作单状态：待处理、已完成、已终止、已废弃
 */
public enum ExpedCoopStatusEnum {
    TO_BE_HANDLED("1"),
    COMPLETED("2"),
    TERMINATED("3"),
    ABANDONED("4");

    private final String number;

    ExpedCoopStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 只可查看的状态：除待处理外均不可再处理
     */
    public static boolean isViewStatus(String status) {
        // Any code other than "1" counts as view-only, including null and unknown codes; calling
        // equals on the constant means a null argument needs no check.
        return !TO_BE_HANDLED.number.equals(status);
    }
}
