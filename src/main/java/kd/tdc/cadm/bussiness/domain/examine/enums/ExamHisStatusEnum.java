/*
 * Examination history-record status codes; only "discarded" is defined, with code "3".
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

/**
 * @description:考核记录（考核安排）状态：已作废
 */
public enum ExamHisStatusEnum {
    DISCARD("3");

    private final String number;

    ExamHisStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
