/*
 * Ties each position type to the string code compared with a bill's positiontype field; for
 * example, JOB is "2".
 */
package kd.tdc.cadm.common.enums;

/**
 * @description:岗位类型：岗位、职位、标准岗位
 */
public enum PositionTypeEnum {
    POSITION("1"),
    JOB("2"),
    STANDER_POSITION("3");

    private final String number;

    PositionTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
