/*
 * Stored codes for tenure status; TenureInitService writes ASSUME's "1" into each new tenure.
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

/**
 * @description:任职状态：在任、离任
 */
public enum TenureStatusEnum {
    ASSUME("1"),
    LEAVE("2");

    private final String number;

    TenureStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
