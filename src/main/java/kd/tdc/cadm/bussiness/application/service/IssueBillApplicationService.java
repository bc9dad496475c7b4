package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:签发单应用服务
 */
public class IssueBillApplicationService {
    private static final HRBaseServiceHelper ISSUE_HELPER = new HRBaseServiceHelper("cadm_appointissue");

    public DynamicObject[] queryOriginalIssueBillById(String selectFields, List<Long> ids) {
        return ISSUE_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryIssueBillById(String selectFields, List<Object> ids) {
        return ISSUE_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
