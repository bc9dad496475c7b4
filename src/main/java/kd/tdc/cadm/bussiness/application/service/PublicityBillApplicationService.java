/*
 * Reads, numbers and saves publicity bills. Saving, alone or in a batch, always goes through
 * takePubBatchNum for a code-rule batch number, then savePublicityBillByStatus to set the status
 * and deal time. doPublicAfterConfirmOp applies the publicity window's values to many bills,
 * chooses one status from the entered dates, and reports the bills it could not publish. The
 * remaining methods are single queries by id, batch number, permission or nominate bill.
 */
package kd.tdc.cadm.bussiness.application.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.util.PermissionUtil;

/**
 * @description:信息公示单应用服务
 */
public class PublicityBillApplicationService {
    /**
     * Shared static helper for every publicity read and save.
     */
    private static final HRBaseServiceHelper PUBLICITY_HELPER = new HRBaseServiceHelper("cadm_publicity");
    /**
     * Used only to load the chosen print template as a reference.
     */
    private static final HRBaseServiceHelper PRINT_TPL_HELPER = new HRBaseServiceHelper("bos_printtpl");

    /**
     * 同一公示批次的公示单；批次号为空时没有同批次的单据
     */
    public DynamicObject[] getByPubBatchNum(String selectFields, String pubBatchNum) {
        // A blank batch number returns early with an empty array, so no query ever runs on a blank
        // number.
        if (HRStringUtils.isBlank(pubBatchNum)) {
            return new DynamicObject[0];
        }
        return PUBLICITY_HELPER.query(selectFields, new QFilter[]{new QFilter("pubbatchnum", "=", pubBatchNum)});
    }

    public DynamicObject[] getAllByPubBatchNumList(String selectFields, List<String> pubBatchNums) {
        return PUBLICITY_HELPER.query(selectFields, new QFilter[]{new QFilter("pubbatchnum", "in", pubBatchNums)});
    }

    /**
     * 以公示状态保存页面上的公示单，取用公示批次号，并记录处理时间
     */
    public void updatePublicityBillByStatus(DynamicObject dataEntity, String pubStatus) {
        // Takes a new batch number on every call, even when the bill already carries one.
        dataEntity.set("pubbatchnum", takePubBatchNum(dataEntity));
        savePublicityBillByStatus(dataEntity, pubStatus);
    }

    private String takePubBatchNum(DynamicObject dataEntity) {
        // The number comes from the entity's code rule, scoped to the org id of the current
        // request context.
        return CodeRuleServiceHelper.getNumber("cadm_publicity", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
    }

    private void savePublicityBillByStatus(DynamicObject dataEntity, String pubStatus) {
        dataEntity.set("pubstatus", pubStatus);
        dataEntity.set("pubdealtime", new Date());
        // Saves the single bill immediately. Callers that loop save one bill per iteration.
        PUBLICITY_HELPER.save(new DynamicObject[]{dataEntity});
    }

    /**
     * 原表查询，多选的处理人每人一行
     */
    public DynamicObject[] queryOriginalById(String selectFields, Object pkId) {
        return PUBLICITY_HELPER.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "=", pkId)});
    }

    public DynamicObject queryOriginalOneById(String selectFields, Object pkId) {
        DynamicObject[] bills = queryOriginalById(selectFields, pkId);
        // Returns only the first row. With multi-value handlers there can be several rows for one
        // bill.
        return bills.length == 0 ? null : bills[0];
    }

    public DynamicObject[] queryPublicityBillById(String selectFields, List<Object> ids) {
        return PUBLICITY_HELPER.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 批量公示：取用一个批次号，与公示窗口填写的文件号、模板、日期和说明写入每张可公示的单据，
     * 开始日期晚于今天为待生效，结束日期早于今天为待提交，否则为公示中；返回不可公示单据的单据编号
     */
    public Set<String> doPublicAfterConfirmOp(Map<String, Object> returnMap, List<Long> pkIds) {
        // A TreeSet returns the failed bill numbers sorted and without duplicates.
        Set<String> failedBillNos = new TreeSet<>();
        Date today = HRDateTimeUtils.truncateDate(new Date());
        Date startDate = (Date) returnMap.get("pubstartdate");
        Date endDate = (Date) returnMap.get("pubenddate");
        // The start date is tested first, so a start after today gives pending-effective even when
        // the end date is also past. Example with today the 10th: start 12th gives BE_EFFECTIVE;
        // start 5th and end 8th gives BE_SUBMIT; start 5th and end 15th gives IN_PUBLIC.
        String status = HRDateTimeUtils.dayBefore(today, startDate) ? PublicityStatusEnum.BE_EFFECTIVE.getPubStatus()
                : HRDateTimeUtils.dayAfter(today, endDate) ? PublicityStatusEnum.BE_SUBMIT.getPubStatus()
                : PublicityStatusEnum.IN_PUBLIC.getPubStatus();
        Object pubFile = returnMap.get("pubfile");
        // The template is loaded once and shared. No chosen file means pubfile is cleared to null
        // on every bill.
        DynamicObject template = pubFile == null ? null : PRINT_TPL_HELPER.queryOne("id", pubFile);
        String pubBatchNum = null;
        // Ids that match no bill are neither saved nor reported as failed.
        for (DynamicObject bill : PUBLICITY_HELPER.query("", new QFilter[]{new QFilter("id", "in", pkIds)})) {
            if (!PublicityStatusEnum.canBePublicity(bill.getString("pubstatus"))) {
                failedBillNos.add(bill.getString("billno"));
                continue;
            }
            // These four window values are copied as-is, under the same keys as the field names.
            for (String field : new String[]{"pubfilenum", "pubstartdate", "pubenddate", "pubinstruction"}) {
                bill.set(field, returnMap.get(field));
            }
            // The first publishable bill takes the number and the rest reuse it. If no bill is
            // publishable, no number is consumed.
            pubBatchNum = pubBatchNum == null ? takePubBatchNum(bill) : pubBatchNum;
            bill.set("pubbatchnum", pubBatchNum);
            bill.set("pubfile", template);
            savePublicityBillByStatus(bill, status);
        }
        return failedBillNos;
    }

    /**
     * 当前用户可处理的公示单：公示状态在所列之中、用户为处理人之一，且在该权限项的数据范围内
     */
    public DynamicObject[] queryByPermission(String selectFields, long userId, List<String> statuses, String permItemId) {
        return PUBLICITY_HELPER.query(selectFields, PermissionUtil.getHandleQFilters("cadm_publicity", userId, "pubstatus", statuses, permItemId));
    }

    /**
     * 任免单的公示单，没有时为 null
     */
    public DynamicObject queryPublicityBillByAppointId(String selectFields, long appointId) {
        // Only the first match is returned. The query sets no order.
        DynamicObject[] bills = PUBLICITY_HELPER.query(selectFields, new QFilter[]{new QFilter("nominatebill", "=", appointId)});
        return bills.length == 0 ? null : bills[0];
    }
}
