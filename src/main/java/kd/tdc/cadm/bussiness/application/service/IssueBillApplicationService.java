/*
 * Thin query layer over the issue-bill entity "cadm_appointissue". Every method is a single read
 * through one shared helper: by a list of ids, as flat original rows or as loaded objects; by the
 * caller's handling permission; or by the linked nominate bill. The class keeps no state beyond
 * that helper.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * @description:签发单应用服务
 */
public class IssueBillApplicationService {
    /**
     * Static and bound to the entity name, so every instance of the service reads through this one
     * helper.
     */
    private static final HRBaseServiceHelper ISSUE_HELPER = new HRBaseServiceHelper("cadm_appointissue");

    public DynamicObject[] queryOriginalIssueBillById(String selectFields, List<Long> ids) {
        // Takes List<Long> ids, while queryIssueBillById takes List<Object>. Both build the same
        // "id in" filter.
        return ISSUE_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryIssueBillById(String selectFields, List<Object> ids) {
        return ISSUE_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 当前用户可处理的签发单：签发状态在所列之中、用户为处理人之一，且在该权限项的数据范围内
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statuses, String permItemId) {
        // All the filter logic (status list, handler match, permission data range) comes from
        // PermissionUtil. Only the entity and status field names are supplied here.
        return ISSUE_HELPER.query(selectFields, PermissionUtil.getHandleQFilters("cadm_appointissue", userId, "issuestatus", statuses, permItemId));
    }

    /**
     * 任免单的签发单，没有时为 null
     */
    public DynamicObject queryOneByNominateId(String selectFields, long nominateId) {
        DynamicObject[] bills = ISSUE_HELPER.query(selectFields, new QFilter[]{new QFilter("nominatebill", "=", nominateId)});
        // When more than one bill references the nominate bill, only the first returned row is
        // kept. The query sets no order, so which one that is isn't fixed.
        return bills.length == 0 ? null : bills[0];
    }
}
