/*
 * Stored codes for the five regularization statuses, from to-do "1" through refuse "5".
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

/**
 * @description:转正状态：待转正、延期转正、待生效、已转正、不予转正
 */
public enum PositiveStatusEnum {
    TODO("1"),
    DELAY("2"),
    INEFFECTIVE("3"),
    DONE("4"),
    REFUSE("5");

    private final String number;

    PositiveStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
