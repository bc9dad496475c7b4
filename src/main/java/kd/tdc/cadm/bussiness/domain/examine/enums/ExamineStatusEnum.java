/*
 * Examination bill status codes: "1" for waiting to start and "2" for examination in progress.
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

/**
 * @description:考核单考核状态：待启动、考核中
 */
public enum ExamineStatusEnum {
    TO_BE_EXAMINE("1"),
    IN_EXAMINE("2");

    private final String number;

    ExamineStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
