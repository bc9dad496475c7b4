/*
 * Stored codes for the four regularization handling modes, from on-time "1" to refuse "4".
 */
package kd.tdc.cadm.bussiness.domain.tenure.enums;

/**
 * @description:转正处理方式：按期转正、提前转正、延期转正、不予转正
 */
public enum PositiveOperateEnum {
    NORMAL("1"),
    ADVANCED("2"),
    DELAY("3"),
    REFUSE("4");

    private final String number;

    PositiveOperateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
