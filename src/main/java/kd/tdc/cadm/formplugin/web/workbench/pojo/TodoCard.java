/*
 * Plain data holder for one to-do card, with getters and setters and no logic. The six-argument
 * constructor fills every field except depempId, which only setDepempId sets. The no-argument
 * constructor leaves every field null. The Date values are stored and returned by reference, not
 * copied.
 */
package kd.tdc.cadm.formplugin.web.workbench.pojo;

import java.util.Date;

/**
 * <p>待办任务卡片：单据（任命提名时为酝酿单）、人员、活动（打开的表单）、创建时间与最晚完成时间
 */
public class TodoCard {
    private Long billId;
    /**
     * Always null after either constructor until setDepempId is called.
     */
    private Long depempId;
    private String username;
    private String activityId;
    private String activityName;
    private Date createTime;
    private Date latestFinishTime;

    public TodoCard() {
    }

    /**
     * The argument order skips depempId. Because username, activityId and activityName are all
     * Strings, swapping them still compiles, so callers must keep this order.
     */
    public TodoCard(Long billId, String username, String activityId, String activityName, Date createTime, Date latestFinishTime) {
        this.billId = billId;
        this.username = username;
        this.activityId = activityId;
        this.activityName = activityName;
        this.createTime = createTime;
        this.latestFinishTime = latestFinishTime;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getDepempId() {
        return depempId;
    }

    public void setDepempId(Long depempId) {
        this.depempId = depempId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLatestFinishTime() {
        return latestFinishTime;
    }

    public void setLatestFinishTime(Date latestFinishTime) {
        this.latestFinishTime = latestFinishTime;
    }
}
