/*
 * After a successful start-exam operation, collects every exam plan id, narrows them to the plans
 * usable by the bill's organisation for examination, and opens the start-exam dialog with them.
 * When the dialog closes, the startexam action id routes it back to the exam form service.
 */
package kd.tdc.cadm.formplugin.web.examine;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamPlanTypeEnum;
import kd.tdc.cadm.formplugin.web.formservice.ExamineFormService;

/**
 * @Description 考核单：开展考核时打开开展考核弹窗（可选本组织可用的考核方案，没有时提示），关闭后保存所选方案与被访谈人
 */
public class ExamineBillEdit extends HRCoreBaseBillEdit {

    private static final ExamineFormService examineFormService = ServiceFactory.getService(ExamineFormService.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Requires both the operate key and a successful result, so a failed start opens nothing.
        if ("donothing_startexam".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            DynamicObject bill = getModel().getDataEntity();
            long orgId = bill.getLong("org.id");
            // An empty QFilter array applies no condition, so the id of every plan is loaded
            // before filtering.
            List<Long> examPlanIds = Arrays.stream(new HRBaseServiceHelper("cadm_examplan").queryOriginalArray("id", new QFilter[0]))
                    .map(plan -> plan.getLong("id")).collect(Collectors.toList());
            // Keeps only the plans controlled for this org with type EXAMINE; for example, if 2 of
            // 5 plans are usable, only those 2 ids pass.
            List<Long> usablePlanIds = examineFormService.getControlledExamPlanData(examPlanIds, orgId, ExamPlanTypeEnum.EXAMINE);
            if (usablePlanIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有可用的考核方案。", "ExamineBillEdit_0", "tdc-cadm-formplugin"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cadm_startexam");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("org", orgId);
            parameter.setCustomParam("examplan", usablePlanIds);
            // The dialog gets the nominate bill only as this Base64 string, alongside the org id
            // and the list of usable plan ids.
            parameter.setCustomParam("nominatebill", SerializationUtils.serializeToBase64(bill.getDynamicObject("nominatebill")));
            // The startexam id here must match the check in closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "startexam"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("startexam".equals(evt.getActionId())) {
            examineFormService.examStartOpAfterCloseCallBack(getView(), evt);
        }
    }
}
