package kd.tdc.cadm.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:任职经历应用服务
 */
public class TenureApplicationService {
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    public DynamicObject[] queryEmployeeTenureData(String selectFields, QFilter[] filters, String orderBy) {
        return TENURE_HELPER.query(selectFields, filters, orderBy);
    }

    /**
     * 全部任期的原始（平铺）行：人员、员工、干部类别、任期状态、创建时间
     */
    public DynamicObject[] queryAllOriginalTenure() {
        return TENURE_HELPER.queryOriginalArray("person.id,employee.id,cadrecat.id,tenurestatus,createtime", new QFilter[0]);
    }
}
