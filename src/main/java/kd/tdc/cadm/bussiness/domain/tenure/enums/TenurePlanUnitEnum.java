/*
 * Stored codes for the unit of a delay length: day "1", month "2", year "3".
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

/**
 * @description:延期时长单位：天、月、年
 */
public enum TenurePlanUnitEnum {
    DAY("1"),
    MONTH("2"),
    YEAR("3");

    private final String number;

    TenurePlanUnitEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
