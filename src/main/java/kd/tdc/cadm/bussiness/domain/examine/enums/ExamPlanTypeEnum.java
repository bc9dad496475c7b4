/*
 * Examination plan type codes; only the appointment examination type is defined, with code "1".
 */
package kd.tdc.cadm.bussiness.domain.examine.enums;

/**
 * @description:考核方案类型：任免考核
 */
public enum ExamPlanTypeEnum {
    EXAMINE("1");

    private final String number;

    ExamPlanTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
