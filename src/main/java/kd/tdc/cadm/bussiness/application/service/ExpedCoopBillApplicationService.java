/*
 * Reads probation cooperation bills from cadm_expedcooperate, orders them by the item group
 * sequence of their plan, and loads exam result plans.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;

/**
 * @description:转正考察协作单应用服务
 */
public class ExpedCoopBillApplicationService {
    private static final HRBaseServiceHelper COOP_HELPER = new HRBaseServiceHelper("cadm_expedcooperate");

    /**
     * 考察单下未废弃的协作单
     */
    public DynamicObject[] queryNotAbandonedDataByExpedId(String selectFields, Object expedId) {
        // Only ABANDONED is excluded; bills in every other status, including TERMINATED, are
        // returned.
        return COOP_HELPER.query(selectFields, new QFilter[]{new QFilter("expedbill", "=", expedId),
                new QFilter("coopstatus", "!=", ExpedCoopStatusEnum.ABANDONED.getNumber())});
    }

    /**
     * 协作单按其考察项目组在考察方案分录中的顺序排列，方案中没有的排在最后
     */
    public DynamicObject[] adjustCoopsBySeq(DynamicObject[] coops) {
        // Each bill's sort key is the index of its own itemgroup.id among the item group ids of
        // its plan's entry rows. For example, with plan groups [11, 12, 13], bills in groups 13
        // and 11 sort as 11 (key 0) then 13 (key 2). A bill whose group is absent, or whose plan
        // has no rows, gets Integer.MAX_VALUE. The sort is stable, so ties keep their input order,
        // and a new array is returned.
        return Arrays.stream(coops).sorted(Comparator.comparingInt(coop -> {
            DynamicObjectCollection planRows = coop.getDynamicObjectCollection("expedplan.examplanentry");
            List<Long> groupIds = planRows == null ? null : planRows.stream().map(row -> row.getLong("itemgroup.id")).collect(Collectors.toList());
            int seq = groupIds == null ? -1 : groupIds.indexOf(coop.getLong("itemgroup.id"));
            return seq < 0 ? Integer.MAX_VALUE : seq;
        })).toArray(DynamicObject[]::new);
    }

    public DynamicObject queryExpedCoopBillById(String selectFields, Long id) {
        return COOP_HELPER.queryOne(selectFields, id);
    }

    public DynamicObject queryExamResultPlanByExamResultPlanId(Long examResultPlanId) {
        return new HRBaseServiceHelper("cadm_examresultplan").queryOne("entryentity.result", examResultPlanId);
    }
}
