/*
 * Holds one exped cooperation bill for domain use. The constructor fixes its id, item group name,
 * result, comment, time used, exam item list and status as final fields. Handle time and handler
 * id stay open and are filled in later through the two setters.
 */
package kd.tdc.cadm.bussiness.domain.exped.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;

/**
 * @description:转正考察协作单：项目组、结果、评语、耗时（天）、考察项目、状态及处理人、处理时间
 */
public class ExpedCoopBo {
    private final Long coopId;
    private final String itemGroupName;
    private final String coopResult;
    private final String coopComment;
    private final BigDecimal timeUsed;
    private final List<ExamItemBo> examItemBoList;
    private final String coopStatus;
    /**
     * The constructor does not set this field or handlerId, so handleTime is null and handlerId is
     * 0 until the setters run.
     */
    private Date handleTime;
    private long handlerId;

    public ExpedCoopBo(Long coopId, String itemGroupName, String coopResult, String coopComment, BigDecimal timeUsed,
            List<ExamItemBo> examItemBoList, String coopStatus) {
        this.coopId = coopId;
        this.itemGroupName = itemGroupName;
        this.coopResult = coopResult;
        this.coopComment = coopComment;
        this.timeUsed = timeUsed;
        // Keeps the caller's list reference as given, and getExamItemBoList hands back that same
        // reference.
        this.examItemBoList = examItemBoList;
        this.coopStatus = coopStatus;
    }

    public Long getCoopId() {
        return coopId;
    }

    public String getCoopResult() {
        return coopResult;
    }

    public String getCoopComment() {
        return coopComment;
    }

    public BigDecimal getTimeUsed() {
        return timeUsed;
    }

    public List<ExamItemBo> getExamItemBoList() {
        return examItemBoList;
    }

    public String getCoopStatus() {
        return coopStatus;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }

    public void setHandlerId(long handlerId) {
        this.handlerId = handlerId;
    }
}
