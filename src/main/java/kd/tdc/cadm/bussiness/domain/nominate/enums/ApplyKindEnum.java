/*
 * Stored codes that tell an appointment ("1") from a dismissal ("2") within the same nominate
 * business bill.
 */
package kd.tdc.cadm.bussiness.domain.nominate.enums;

/**
 * @description:任免申请类别（任免单与免职单同存于任免业务单，以此区分）
 */
public enum ApplyKindEnum {
    APPOINT("1"),
    DISMISS("2");

    private final String number;

    ApplyKindEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
