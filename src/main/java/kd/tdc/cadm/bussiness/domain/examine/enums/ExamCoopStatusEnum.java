/*
 * Examination cooperation-bill status codes; only "completed" is defined, with code "2".
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

/**
 * @description:考核协作单状态：已完成
 */
public enum ExamCoopStatusEnum {
    COMPLETED("2");

    private final String number;

    ExamCoopStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
