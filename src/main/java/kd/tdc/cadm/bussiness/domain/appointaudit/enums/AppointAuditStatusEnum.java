/*
 * Qualification-audit status codes; only "to be audited" is defined, with code "1".
 */
package kd.tdc.cadm.bussiness.domain.appointaudit.enums;

/**
 * @description:资格审查状态：待审查
 */
public enum AppointAuditStatusEnum {
    TO_BE_AUDIT("1");

    private final String number;

    AppointAuditStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
