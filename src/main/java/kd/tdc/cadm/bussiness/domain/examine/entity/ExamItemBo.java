/*
 * Mutable holder for one examination item: fixed id, name and remark, plus a score that setScore
 * can change later.
 */
package kd.tdc.cadm.bussiness.domain.examine.entity;

import java.math.BigDecimal;

/**
 * @description:考察项目：项目 id、名称、说明与评分（无评分时为 0）
 */
public class ExamItemBo {
    private final String examItemId;
    private final String examItemName;
    private final String itemRemark;
    /**
     * The only non-final field, so the score can be filled in after construction.
     */
    private BigDecimal score;

    /**
     * All values are stored as given, with no null or range checks.
     */
    public ExamItemBo(String examItemId, String examItemName, String itemRemark, BigDecimal score) {
        this.examItemId = examItemId;
        this.examItemName = examItemName;
        this.itemRemark = itemRemark;
        this.score = score;
    }

    public String getExamItemId() {
        return examItemId;
    }

    public String getExamItemName() {
        return examItemName;
    }

    public String getItemRemark() {
        return itemRemark;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
