/*
 * Reads and updates probation review bills in cadm_expedbill, together with their tenure record
 * and cooperation bills. completeOrTerminateExpedBill writes three entities in turn: the review
 * bill, the tenure's review status, then the still-pending cooperation bills of that review bill.
 * The other members are lookups, a handoff for the default termination reason, and the default
 * handler map built from a plan's entry rows.
 */
package kd.tdc.cadm.bussiness.application.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;

/**
 * @description:转正考察单应用服务
 */
public class ExpedBillApplicationService {
    private static final HRBaseServiceHelper EXPED_HELPER = new HRBaseServiceHelper("cadm_expedbill");
    private static final HRBaseServiceHelper COOP_HELPER = new HRBaseServiceHelper("cadm_expedcooperate");
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    public DynamicObject queryExpedOneById(String selectFields, Object expedId) {
        return EXPED_HELPER.queryOne(selectFields, expedId);
    }

    /**
     * 考察单平铺数据（引用字段为其 id）
     */
    public DynamicObject queryExpedOriOneById(String selectFields, Object expedId) {
        // queryOriginalArray is used so references come back as ids. Equality on id gives at most
        // one row, and none gives null.
        DynamicObject[] bills = EXPED_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "=", expedId)});
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 任期最新（创建时间最晚）的考察单
     */
    public DynamicObject queryNewestExpedOneByTenureId(String selectFields, Object tenureId) {
        DynamicObject[] bills = EXPED_HELPER.query(selectFields, new QFilter[]{new QFilter("tenure", "=", tenureId)}, "createtime desc");
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 完成或终止考察单（未指定考察单时取任期最新的考察单）：考察单与任期的考察状态随之更新，终止时记录终止原因，
     * 仍待处理的协作单终止
     */
    public void completeOrTerminateExpedBill(ExpedStatusEnum targetStatus, Object terminateReason, Object tenureId,
            Long expedBillId, long operatorUserId) {
        // An id of 0 means no bill was named, so the newest review bill of the tenure is taken.
        // expedBillId must not be null, because comparing it with 0L unboxes it.
        DynamicObject bill = expedBillId == 0L ? queryNewestExpedOneByTenureId("", tenureId) : EXPED_HELPER.queryOne("", expedBillId);
        bill.set("expedstatus", targetStatus.getNumber());
        // terminatereason is written for both outcomes, so whatever value is passed is stored even
        // when the bill is completed.
        bill.set("terminatereason", terminateReason);
        // The modifier is the bos_user row for the operator id, loaded with only its id.
        bill.set("modifier", new HRBaseServiceHelper("bos_user").queryOne("id", operatorUserId));
        bill.set("modifytime", new Date());
        // The saves run one after another: the bill, then the tenure, then the cooperation bills.
        EXPED_HELPER.save(new DynamicObject[]{bill});
        DynamicObject tenure = TENURE_HELPER.queryOne("expedstatus", tenureId);
        tenure.set("expedstatus", targetStatus.getNumber());
        TENURE_HELPER.save(new DynamicObject[]{tenure});
        // Cooperation bills are found by the resolved bill's key, so the tenure fallback covers
        // them too. Only TO_BE_HANDLED ones change to TERMINATED; bills in any other status keep
        // it.
        DynamicObject[] pendingCoops = COOP_HELPER.query("coopstatus", new QFilter[]{new QFilter("expedbill", "=", bill.getPkValue()),
                new QFilter("coopstatus", "=", ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber())});
        for (DynamicObject coop : pendingCoops) {
            coop.set("coopstatus", ExpedCoopStatusEnum.TERMINATED.getNumber());
        }
        COOP_HELPER.save(pendingCoops);
    }

    /**
     * 从离职消息打开的列表终止考察时，以离职作为默认终止原因（customReason）
     */
    public void setDefaultReasonByDepart(AbstractFormPlugin plugin) {
        ServiceFactory.getService(NominateApplicationService.class).setDefaultReasonByDepart(plugin);
    }

    public DynamicObject queryExamPlanByExamPlanId(Long examPlanId) {
        return new HRBaseServiceHelper("cadm_examplan").queryOne("examplanentry", examPlanId);
    }

    /**
     * 各考察项目组（方案分录 id）的默认协作人：考察发起人（任期上带入的 creator）
     */
    public Map<String, List<Long>> getExpedCoopHandlerMap(DynamicObject examPlan, DynamicObject tenure) {
        // creator is read as a long from the passed object, and 0 means there is no creator, which
        // gives each row an empty list. For example, two entry rows and creator 7 give {row1:[7],
        // row2:[7]}.
        long creatorId = tenure.getLong("creator");
        Map<String, List<Long>> handlerMap = new HashMap<>(16);
        for (DynamicObject row : examPlan.getDynamicObjectCollection("examplanentry")) {
            // Keys are entry row ids as strings, and each row gets its own list object.
            handlerMap.put(row.getString("id"), creatorId == 0L ? new ArrayList<>() : Lists.newArrayList(creatorId));
        }
        return handlerMap;
    }
}
