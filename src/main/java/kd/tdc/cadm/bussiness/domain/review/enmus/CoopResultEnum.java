/*
 * Stored codes for the disagree and slow review results, "2" and "3".
 */
package kd.tdc.cadm.bussiness.domain.review.enmus;

/**
 * @description:评议结果（同意为 "1"）
 */
public enum CoopResultEnum {
    DISAGREE("2"),
    SLOW("3");

    private final String number;

    CoopResultEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
