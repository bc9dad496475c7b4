/*
 * Pairs each exped (and tenure) examine status with its stored code, from "1" for to-be-started to
 * "4" for terminated.
 */
package kd.tdc.cadm.bussiness.domain.exped.enums;

/**
 * @description:转正考察单（及任期）考察状态：待启动、考察中、已完成、已终止
 */
public enum ExpedStatusEnum {
    TO_BE_EXAMINE("1"),
    IN_EXAMINE("2"),
    COMPLETE("3"),
    TERMINATED("4");

    private final String number;

    ExpedStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
