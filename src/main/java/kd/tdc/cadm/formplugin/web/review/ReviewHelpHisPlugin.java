/*
 * Fills the entry of a popup with the review-help history of one review record. beforeBindData
 * reads the record id from the "pkId" custom parameter and loads the help records for that id. It
 * then rebuilds the "entryEntity" rows, one per record, before the data is bound. The cooperator
 * and status are always filled. The result and comment are left blank for help that is still
 * pending, or that was discarded before anyone handled it.
 */
package kd.tdc.cadm.formplugin.web.review;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReviewBillApplicationService;
import kd.tdc.cadm.bussiness.domain.review.enmus.CoopStatusEnum;

/**
 * @description 评议历史信息弹窗
 */
public class ReviewHelpHisPlugin extends HRDynamicFormBasePlugin {

    private final static ReviewBillApplicationService reviewBillApplicationService = ServiceFactory.getService(ReviewBillApplicationService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // "pkId" must be present. A null value fails at toString, and a value that is not numeric
        // fails at Long.parseLong.
        Object pkId = customParams.get("pkId");
        DynamicObject[] reviewHelpListByHisRevRecord = reviewBillApplicationService.getReviewHelpListByHisRevRecord("cooperater,coopstatus,revresult,revcomment,coopdealtime", Long.parseLong(pkId.toString()));
        // With no help records, the entry is left as it was loaded.
        if (ArrayUtils.isEmpty(reviewHelpListByHisRevRecord)) {
            return;
        }
        // 获取模型
        IDataModel model = this.getModel();
        // Existing rows are deleted first, so the rows created next match the loaded records one
        // for one.
        model.deleteEntryData("entryEntity");
        int[] indexArr = model.batchCreateNewEntryRow("entryEntity", reviewHelpListByHisRevRecord.length);
        for (int i = 0; i < indexArr.length; i++) {
            model.setValue("cooperater", reviewHelpListByHisRevRecord[i].getDynamicObject("cooperater").getPkValue(), i);
            model.setValue("coopstatus", reviewHelpListByHisRevRecord[i].getString("coopstatus"), i);
            String coopStatus = reviewHelpListByHisRevRecord[i].getString("coopstatus");
            Date coopDealTime = reviewHelpListByHisRevRecord[i].getDate("coopdealtime");
            // Pending help, and discarded help that has no deal time, skip the result and comment,
            // so those cells stay empty.
            if (CoopStatusEnum.WAIT.getVal().equals(coopStatus)
                    || (CoopStatusEnum.DISCARD.getVal().equals(coopStatus) && coopDealTime == null)) {
                continue;
            }
            model.setValue("revresult", reviewHelpListByHisRevRecord[i].getString("revresult"), i);
            model.setValue("revcomment", reviewHelpListByHisRevRecord[i].getString("revcomment"), i);
        }
        // The model is marked unchanged, so these filled-in values don't count as user edits.
        model.setDataChanged(false);
    }
}
