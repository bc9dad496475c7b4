/*
 * Queries review bills and their cooperation (help) bills, and records reminder send times on
 * both. Because a help bill shares its id with the cooperation entry row, updateSendMsgTime can
 * stamp the help bill and the matching row of the parent review bill with one id. The other
 * methods are single queries by id, parent review, history record, permission or nominate bill.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * @description:评议单应用服务；评议协办单的 id 与评议单协办分录行的 id 相同
 */
public class ReviewBillApplicationService {
    private static final HRBaseServiceHelper REVIEW_HELPER = new HRBaseServiceHelper("cadm_reviewbill");
    /**
     * Helper for the cooperation (help) bill entity. The review bill has its own helper above.
     */
    private static final HRBaseServiceHelper REVIEW_HELP_HELPER = new HRBaseServiceHelper("cadm_reviewhelpbill");

    public DynamicObject[] getReviewHelpByReviewId(String selectFields, Object reviewId) {
        return REVIEW_HELP_HELPER.query(selectFields, new QFilter[]{new QFilter("review", "=", reviewId)});
    }

    public boolean ifExistReviewHelp(QFilter[] filters) {
        // Loads only ids just to test whether any row matches the caller's filters.
        return REVIEW_HELP_HELPER.query("id", filters).length > 0;
    }

    /**
     * 原表查询，多选的处理人每人一行
     */
    public DynamicObject[] getOriginalReviewBillById(String selectFields, List<Long> ids) {
        return REVIEW_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] getOriginalReviewHelpBillById(String selectFields, List<Long> ids) {
        return REVIEW_HELP_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 记录催办发送时间：协办单及评议单上对应的协办分录行
     */
    public void updateSendMsgTime(long id) {
        // One timestamp is shared by the help bill and the entry row so the two stay equal.
        Date now = new Date();
        // At most one help bill matches the id. When none does, an empty array is saved.
        DynamicObject[] helps = REVIEW_HELP_HELPER.query("sendtime", new QFilter[]{new QFilter("id", "=", id)});
        for (DynamicObject help : helps) {
            help.set("sendtime", now);
        }
        REVIEW_HELP_HELPER.save(helps);
        // Finds the review bills that own an entry row with this id, loading only that entry
        // collection.
        DynamicObject[] reviews = REVIEW_HELPER.query("cooperateentry", new QFilter[]{new QFilter("cooperateentry.id", "=", id)});
        for (DynamicObject review : reviews) {
            // Only the row whose id equals the help bill id is stamped. Other cooperation rows
            // keep their send time.
            review.getDynamicObjectCollection("cooperateentry").stream().filter(row -> row.getLong("id") == id)
                    .forEach(row -> row.set("sendtime", now));
        }
        // Saved after the help bills, so a failure here leaves the help bill already updated.
        REVIEW_HELPER.save(reviews);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return REVIEW_HELPER.queryOne(selectFields, pk);
    }

    public DynamicObject[] queryReviewBillById(String selectFields, List<Long> ids) {
        return REVIEW_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] getReviewHelpListByHisRevRecord(String selectFields, long hisRevRecordId) {
        // Every help bill linked to one history review record.
        return REVIEW_HELP_HELPER.query(selectFields, new QFilter[]{new QFilter("hisrevrecord", "=", hisRevRecordId)});
    }

    /**
     * 当前用户可处理的评议单：评议状态在所列之中、用户为处理人之一，且在该权限项的数据范围内
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statuses, String permItemId) {
        return REVIEW_HELPER.query(selectFields, PermissionUtil.getHandleQFilters("cadm_reviewbill", userId, "reviewstatus", statuses, permItemId));
    }

    /**
     * 任免单已完成的评议单，没有时为 null
     */
    public DynamicObject getCompleteOneByNominateId(String selectFields, long nominateId) {
        // Only bills in completed status match. The first one is returned, and the query sets no
        // order.
        DynamicObject[] bills = REVIEW_HELPER.query(selectFields, new QFilter[]{new QFilter("nominatebill", "=", nominateId),
                new QFilter("reviewstatus", "=", ReviewStatusEnum.COMPLETED.getReviewStatus())});
        return bills.length == 0 ? null : bills[0];
    }
}
