/*
 * Stored codes for a cadre resume post status: "1" while in the post, "2" after leaving it.
 */
package kd.tdc.cadm.bussiness.domain.resume.enums;

/**
 * @description:干部履历岗位状态：在岗、离岗
 */
public enum CadreResumeStatusEnum {
    IN_WORK("1"),
    LEAVE("2");

    private final String number;

    CadreResumeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
