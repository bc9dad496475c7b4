package kd.tdc.cadm.bussiness.application.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.ServiceFactory;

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
        return EXPED_SERVICE.getExpedCoopHandlerMap(examPlan, nominateBill);
    }
}
