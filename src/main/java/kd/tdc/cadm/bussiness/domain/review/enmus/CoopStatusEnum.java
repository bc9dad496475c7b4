/*
 * Maps the waiting, processed and discarded review cooperation statuses to stored values "1", "2"
 * and "3".
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

/**
 * @description:评议协办状态
 */
public enum CoopStatusEnum {
    WAIT("1"),
    PROCESSED("2"),
    DISCARD("3");

    private final String val;

    CoopStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
