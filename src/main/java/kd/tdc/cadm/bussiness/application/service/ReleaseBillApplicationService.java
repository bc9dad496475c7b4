/*
 * Reads release bills and publishes them in batch. doReleaseForBatchBill copies the release
 * window's values onto each given bill, marks it pending-effective with the current user and time,
 * and saves them together. The other methods are single queries by id, by handling permission, or
 * for a nominate bill's completed release.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * @description:发布单应用服务
 */
public class ReleaseBillApplicationService {
    /**
     * Shared static helper for every release read and save.
     */
    private static final HRBaseServiceHelper RELEASE_HELPER = new HRBaseServiceHelper("cadm_appointrelease");

    public DynamicObject[] getOriginalReleaseBillById(String selectFields, List<Long> ids) {
        return RELEASE_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryReleaseBills(String selectFields, List<Object> ids) {
        return RELEASE_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 按发布弹窗的结果（发布批次、文号、发布时间、签发人、签发日期、打印模板）发布单据：单据待生效，到发布日由定时任务完成
     */
    public void doReleaseForBatchBill(DynamicObject[] releaseBills, Map<String, Object> windowReturn) {
        // One timestamp, taken before the loop, is shared by relsdealtime and modifytime on every
        // bill in the batch.
        Date now = new Date();
        Arrays.stream(releaseBills).forEach(releaseBill -> {
            // The window keys differ from the field names here and on the next line:
            // "releaseBatchId" goes to relsbatchnum and "fileId" to relsfilenum.
            releaseBill.set("relsbatchnum", windowReturn.get("releaseBatchId"));
            releaseBill.set("relsfilenum", windowReturn.get("fileId"));
            releaseBill.set("releasetime", windowReturn.get("releasetime"));
            releaseBill.set("signer", windowReturn.get("signer"));
            releaseBill.set("signdate", windowReturn.get("signdate"));
            releaseBill.set("relsprinttpl", windowReturn.get("relsprinttpl"));
            releaseBill.set("releasestatus", ReleaseStatusEnum.BE_EFFECTIVE.getNum());
            releaseBill.set("relsdealtime", now);
            // The user of the current request is recorded as the submit handler on every bill.
            releaseBill.set("subhandler", RequestContext.get().getCurrUserId());
            releaseBill.set("modifytime", now);
        });
        // All bills are saved in one call after every field is set. The bills passed in are
        // changed in place.
        RELEASE_HELPER.save(releaseBills);
    }

    /**
     * 当前用户可处理的发布单：发布状态在所列之中、用户为处理人之一，且在该权限项的数据范围内
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statuses, String permItemId) {
        return RELEASE_HELPER.query(selectFields, PermissionUtil.getHandleQFilters("cadm_appointrelease", userId, "releasestatus", statuses, permItemId));
    }

    /**
     * 任免单已生效（已完成）的发布单，没有时为 null
     */
    public DynamicObject getEffectiveReleaseBillByNominateId(long nominateId) {
        // Only completed bills match, and only the file number, batch number and release time are
        // loaded.
        DynamicObject[] bills = RELEASE_HELPER.query("relsfilenum,relsbatchnum,releasetime", new QFilter[]{
                new QFilter("nominatebill", "=", nominateId), new QFilter("releasestatus", "=", ReleaseStatusEnum.COMPLETED.getNum())});
        // Returns only the first match. The query sets no order.
        return bills.length == 0 ? null : bills[0];
    }
}
