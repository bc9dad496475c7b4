/*
 * Queries qualification-review bills in cadm_appointaudit. Bills are selected either by what a
 * user may handle, through PermissionUtil's shared filter builder, or by the nomination bill they
 * belong to.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * @description:资格审查单应用服务
 */
public class AuditBillApplicationService {
    private static final HRBaseServiceHelper AUDIT_HELPER = new HRBaseServiceHelper("cadm_appointaudit");

    /**
     * 当前用户可处理的审查单：审查状态在所列之中、用户为处理人之一，且在该权限项的数据范围内
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statuses, String permItemId) {
        // appoauditstatus is passed as the status field, so the shared builder applies the status
        // list to this entity's own field.
        return AUDIT_HELPER.query(selectFields, PermissionUtil.getHandleQFilters("cadm_appointaudit", userId, "appoauditstatus", statuses, permItemId));
    }

    /**
     * 任免单的资格审查单，没有时为 null
     */
    public DynamicObject queryAuditByAppointId(String selectFields, long appointId) {
        DynamicObject[] bills = AUDIT_HELPER.query(selectFields, new QFilter[]{new QFilter("nominatebill", "=", appointId)});
        // If several review bills point at one appointment, only the first one returned is used.
        return bills.length == 0 ? null : bills[0];
    }
}
