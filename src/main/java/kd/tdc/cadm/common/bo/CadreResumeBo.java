/*
 * Mutable holder of the person-level inputs for initialising a cadre resume, with one plain getter
 * and setter per field and no validation.
 */
package kd.tdc.cadm.common.bo;

import java.util.Date;

/**
 * @description:干部履历初始化的人员维度信息：人员、员工、干部类别、岗位状态、本次执行时间
 */
public class CadreResumeBo {
    private Long personId;
    private Long employeeId;
    private Long cadreId;
    private String tenureStatus;
    /**
     * The same Date reference is stored and returned, so changing the Date obtained from getNow()
     * also changes this object's value.
     */
    private Date now;

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getCadreId() {
        return cadreId;
    }

    public void setCadreId(Long cadreId) {
        this.cadreId = cadreId;
    }

    public String getTenureStatus() {
        return tenureStatus;
    }

    public void setTenureStatus(String tenureStatus) {
        this.tenureStatus = tenureStatus;
    }

    public Date getNow() {
        return now;
    }

    public void setNow(Date now) {
        this.now = now;
    }
}
