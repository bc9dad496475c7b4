/*
 * Serves exam bills in cadm_examinebill, their arrangement history records and their cooperation
 * bills. It reuses the probation review service for exam plans and default handlers. EXPED_SERVICE
 * is obtained from ServiceFactory once, when the class initializes, and shared by all instances.
 * Permission-filtered queries use the same builder as the review-bill service, with examstatus as
 * the status field.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * @description:考核单应用服务
 */
public class ExamineBillApplicationService {
    private static final ExpedBillApplicationService EXPED_SERVICE = ServiceFactory.getService(ExpedBillApplicationService.class);

    /**
     * 考核记录（考核安排）
     */
    public DynamicObject getExamArrangeHisById(String selectFields, Long arrangeId) {
        return new HRBaseServiceHelper("cadm_examarrangehis").queryOne(selectFields, arrangeId);
    }

    public DynamicObject queryExamPlanByExamPlanId(Long examPlanId) {
        return EXPED_SERVICE.queryExamPlanByExamPlanId(examPlanId);
    }

    /**
     * 各考核项目组（方案分录 id）的默认协办人：与转正考察一样取发起人，此处为提名单的创建人
     */
    public Map<String, List<Long>> getExamCoopHandlerMap(DynamicObject examPlan, DynamicObject nominateBill) {
        // The nomination bill is passed where the probation method expects a tenure, and only its
        // creator is read. Each plan entry row therefore gets the bill creator as its only
        // handler, or an empty list when creator is 0.
        return EXPED_SERVICE.getExpedCoopHandlerMap(examPlan, nominateBill);
    }

    private static final HRBaseServiceHelper EXAMINE_HELPER = new HRBaseServiceHelper("cadm_examinebill");

    /**
     * 当前用户可处理的考核单：考核状态在所列之中、用户为处理人之一，且在该权限项的数据范围内
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statuses, String permItemId) {
        return EXAMINE_HELPER.query(selectFields, PermissionUtil.getHandleQFilters("cadm_examinebill", userId, "examstatus", statuses, permItemId));
    }

    /**
     * 任免单的考核单，没有时为 null
     */
    public DynamicObject getExamInfo(long appointId) {
        DynamicObject[] bills = EXAMINE_HELPER.query("examplan,examcomment", new QFilter[]{new QFilter("nominatebill", "=", appointId)});
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 考核单最新一次考核安排（考核记录）的 id，没有时为 0
     */
    public Long getLatestArrangeId(long examineId) {
        DynamicObject[] arranges = new HRBaseServiceHelper("cadm_examarrangehis").query("id",
                new QFilter[]{new QFilter("examinebill", "=", examineId)}, "createtime desc");
        return arranges.length == 0 ? 0L : arranges[0].getLong("id");
    }

    /**
     * 考核方案所用考核结果方案的 id，没有时为 0
     */
    public long getExamPlanResultByExamPlanId(long examPlanId) {
        DynamicObject examPlan = queryExamPlanByExamPlanId(examPlanId);
        // The plan is loaded through the probation service, and the dotted path reads the
        // referenced result plan's id.
        return examPlan == null ? 0L : examPlan.getLong("examresultplan.id");
    }

    /**
     * 考核单的协作单
     */
    public DynamicObject[] queryExamineCoopById(String selectFields, Long examineId) {
        return new HRBaseServiceHelper("cadm_examinecoop").query(selectFields, new QFilter[]{new QFilter("examinebill", "=", examineId)});
    }
}
