/*
 * Mutable holder for one appointment or removal line of a notice, with plain getters and setters
 * and no checks, so every field is null until it is set. Apart from personId, the organisations,
 * positions and person are kept as display strings, not ids.
 */
package kd.tdc.cadm.common.bo;

/**
 * @description:任免通知中一个人员的一条任免：任命（commission）的组织与岗位、免去（prevent）的组织与岗位、试用期
 */
public class CommissionPersonBo {
    private Long personId;
    private String personName;
    private String personGender;
    /**
     * The commission pair holds the organisation and position being assigned, and the prevent pair
     * below holds the ones being removed; the two pairs are set independently.
     */
    private String commissionDeptName;
    private String commissionPositionName;
    private String preventDeptName;
    private String preventPositionName;
    /**
     * The probation length is split into a number and a unit, both kept as strings, so any
     * arithmetic on it needs parsing first.
     */
    private String planNum;
    private String planUnit;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonGender() {
        return personGender;
    }

    public void setPersonGender(String personGender) {
        this.personGender = personGender;
    }

    public String getCommissionDeptName() {
        return commissionDeptName;
    }

    public void setCommissionDeptName(String commissionDeptName) {
        this.commissionDeptName = commissionDeptName;
    }

    public String getCommissionPositionName() {
        return commissionPositionName;
    }

    public void setCommissionPositionName(String commissionPositionName) {
        this.commissionPositionName = commissionPositionName;
    }

    public String getPreventDeptName() {
        return preventDeptName;
    }

    public void setPreventDeptName(String preventDeptName) {
        this.preventDeptName = preventDeptName;
    }

    public String getPreventPositionName() {
        return preventPositionName;
    }

    public void setPreventPositionName(String preventPositionName) {
        this.preventPositionName = preventPositionName;
    }

    public String getPlanNum() {
        return planNum;
    }

    public void setPlanNum(String planNum) {
        this.planNum = planNum;
    }

    public String getPlanUnit() {
        return planUnit;
    }

    public void setPlanUnit(String planUnit) {
        this.planUnit = planUnit;
    }
}
