/*
 * Fills a view of an exped bill and its cooperation bills, identified by the pkId custom
 * parameter. beforeBindData calls showForm, which writes the bill's create date, result and
 * comment into header fields. It then loads the bill's non-abandoned cooperation bills and orders
 * them with adjustCoopsBySeq. parseCoopBills turns each one into an ExpedCoopBo, and
 * calculateProcessedTime supplies the elapsed time for bills not yet completed. loadExamCoopEntry
 * writes those objects into the entry. Finally the bill's attachments are copied into the form's
 * attachment panel.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.exped.entity.ExpedCoopBo;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.constants.AppointCommonConstants;

public class TenureExpedDynamicPlugin extends HRDynamicFormBasePlugin {

    public static final Log LOG = LogFactory.getLog(TenureExpedDynamicPlugin.class);
    private static final ExpedBillApplicationService expedBillApplicationService = ServiceFactory.getService(ExpedBillApplicationService.class);
    private static final ExpedCoopBillApplicationService expedCoopBillApplicationService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        showForm();
    }


    /**
     * Returns early when there are no custom parameters or no bill is found for pkId, leaving
     * every field unfilled.
     */
    private void showForm() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }
        // The same pkId value is the key for the bill query, the cooperation query and the
        // attachment lookup.
        Object pkIdOjb = customParams.get("pkId");
        // 加载主单部分的信息
        String selectProperties = "createtime,expedresult,expedcomment";
        DynamicObject dynamicObject = expedBillApplicationService.queryExpedOneById(selectProperties, pkIdOjb);
        if (null == dynamicObject) {
            return;
        }
        if (null != dynamicObject.getDate("createtime")) {
            // Only the date part is shown, formatted as yyyy-MM-dd text in createtimecopy.
            this.getModel().setValue("createtimecopy", HRDateTimeUtils.format(dynamicObject.getDate("createtime"), "yyyy-MM-dd"));
        }
        if (null != dynamicObject.get("expedcomment")) {
            this.getModel().setValue("expedcomment", dynamicObject.get("expedcomment"));
        }
        // Unlike createtime and expedcomment, expedresult is written even when it is null.
        this.getModel().setValue("expedresult", dynamicObject.get("expedresult"));
        // 加载协作单信息
        selectProperties = "coopstatus,expedplan,expedplan.examplanentry,coopresult,coopcomment,examsla,isurge,createtime,cooptaketime,itemgroup,entryentity.examitem,entryentity.score," +
                "entryentity.itemremark,examarrrecordid,startTime,handler,handletime";
        DynamicObject[] dynamicObjects = expedCoopBillApplicationService.queryNotAbandonedDataByExpedId(selectProperties, pkIdOjb);
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            this.getView().setVisible(true, "entryentity");
            // Reordered before parsing, so entry rows follow the order returned by
            // adjustCoopsBySeq.
            dynamicObjects = expedCoopBillApplicationService.adjustCoopsBySeq(dynamicObjects);
            loadExamCoopEntry(parseCoopBills(dynamicObjects));
            this.getView().updateView("entryentity");
        } else {
            // 协作单不存在
            this.getView().setVisible(false, "entryentity");

        }
        // 若附件面板存在附件，则加载附件面板的信息
        List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments("cadm_expedbill", pkIdOjb, "attachmentpanel", false);
        if (!CollectionUtils.isEmpty(attachmentList)) {
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            attachmentPanel.upload(attachmentList);
        }
    }

    /**
     * Clears the entry first so rows are rebuilt rather than appended, then creates one row per
     * ExpedCoopBo in list order.
     */
    private void loadExamCoopEntry(List<ExpedCoopBo> expedCoopBos) {
        this.getModel().deleteEntryData("entryentity");
        int[] indexArr = this.getModel().batchCreateNewEntryRow("entryentity", expedCoopBos.size());
        for (int i = 0; i < indexArr.length; i++) {
            ExpedCoopBo expedCoopBo = expedCoopBos.get(i);
            this.getModel().setValue("timeused", expedCoopBo.getTimeUsed(), indexArr[i]);
            this.getModel().setValue("expedcoop", expedCoopBo.getCoopId(), indexArr[i]);
            // Result and comment are shown only for completed bills; other rows leave those cells
            // blank.
            if (ExpedCoopStatusEnum.COMPLETED.getNumber().equals(expedCoopBo.getCoopStatus())) {
                this.getModel().setValue("coopresultvalue", expedCoopBo.getCoopResult(), indexArr[i]);
                this.getModel().setValue("coopcomment", expedCoopBo.getCoopComment(), indexArr[i]);
            }
            List<ExamItemBo> examItemBoList = expedCoopBo.getExamItemBoList();
            // Collects the exam item ids into an array for planexpeditem; a bill with no items
            // yields an empty array.
            Object[] examItemIdArr = examItemBoList.stream().map(item->item.getExamItemId()).toArray();
            this.getModel().setValue("planexpeditem", examItemIdArr, indexArr[i]);
        }
        this.getView().updateView("entryentity");

    }

    /**
     * Returns one ExpedCoopBo per cooperation bill, in input order.
     */
    private List<ExpedCoopBo> parseCoopBills(DynamicObject[] coopBills) {
        List<ExpedCoopBo> expedCoopBos = Lists.newArrayListWithCapacity(coopBills.length);
        for(DynamicObject coopBill : coopBills) {
            Long coopBillId = coopBill.getLong("id");
            String coopResult = coopBill.getString("coopresult");
            String itemGroupName = coopBill.getDynamicObject("itemgroup").getString("name");
            String coopStatus = coopBill.getString("coopstatus");
            String coopComment = coopBill.getString("coopcomment");
            Date handleTime = coopBill.getDate("handletime");
            Date startTime = coopBill.getDate("starttime");
            long handlerId = coopBill.getLong("handler.id");
            BigDecimal timeUsed;
            // Bills not yet completed show elapsed time so far, while completed bills show their
            // stored cooptaketime.
            if (!ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus)) {
                // 当前处理中的协作单显示当前已经花费的时间
                timeUsed = calculateProcessedTime(coopStatus, startTime);
            } else {
                // 完成的经历显示执行花费的时间
                timeUsed = coopBill.getBigDecimal("cooptaketime");
            }
            List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(coopBill);
            ExpedCoopBo  expedCoopBo = new ExpedCoopBo(coopBillId, itemGroupName, coopResult, coopComment, timeUsed, examItemBoList, coopStatus);
            expedCoopBos.add(expedCoopBo);
            // Handle time and handler id are not constructor arguments in this call, so they are
            // set afterwards.
            expedCoopBo.setHandleTime(handleTime);
            expedCoopBo.setHandlerId(handlerId);
        }
        return expedCoopBos;

    }

    /**
     * Only a to-be-handled bill with a start time gets a non-zero value: now minus start, in units
     * of MILLISECONDS_IN_A_DAY, rounded half-up to one decimal, e.g. 1.25 units shows as 1.3. Any
     * other status, or a null start time, gives zero.
     */
    private BigDecimal calculateProcessedTime(String coopStatus, Date startTime) {
        if (ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) && startTime != null) {
            Date currentDate = new Date();
            BigDecimal costTimeMills = BigDecimal.valueOf(currentDate.getTime() - startTime.getTime());
            return costTimeMills.divide(AppointCommonConstants.MILLISECONDS_IN_A_DAY,1,RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

}
