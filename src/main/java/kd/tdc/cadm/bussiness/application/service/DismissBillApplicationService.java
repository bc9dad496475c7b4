/*
 * Reads dismissal bills from cadm_nominatebill, the same entity that holds appointment bills.
 * Bills are read either as many by an id list or as one by primary key.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:免职单应用服务（免职单存于任免业务单）
 */
public class DismissBillApplicationService {
    private static final HRBaseServiceHelper NOMINATE_HELPER = new HRBaseServiceHelper("cadm_nominatebill");

    public DynamicObject[] getDismissBillById(String selectFields, List<Long> ids) {
        return NOMINATE_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The primitive overload loads a single bill directly by its primary key.
     */
    public DynamicObject getDismissBillById(String selectFields, long id) {
        return NOMINATE_HELPER.queryOne(selectFields, id);
    }
}
