/*
 * Opens modal dialogs for the probation-review workflow on a tenure: creating a review bill,
 * starting, finishing and terminating a review, and applying for the confirmation result. Each
 * opener hands its parameter object, form id, custom params and callback to the private show
 * helper, which makes the form modal and calls showForm. The two openers that start a review first
 * query cadm_examplan for plans whose status is C and enable is 1, and they stop after a tip when
 * none are found. startExpedAfterCloseCallBack completes showStartExpedWindow. The caller must
 * route that dialog's close event back to it, and it then invokes save_startexped with the
 * returned plan and interviewees.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.util.CastUtils;

/**
 * @description:任期表单服务：发起、结束、终止转正考察与确认转正结果的弹窗
 */
public class TenureFormService {
    /**
     * Shared helper for cadm_tenure. In this class it is used only to build an empty tenure object
     * when showStartExpedWindow receives null.
     */
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /**
     * 发起转正考察：有已审核且可用的考察方案时新建考察单，带入 params 中选中任期的人员（person）与任期（tenure）
     */
    public void showExploreWindow(IFormView view, Map<String, Object> params) {
        // The plan ids are checked only for emptiness and are not passed on. When the list is
        // empty, usableExpedPlanIds has already shown the tip, so the user always sees either the
        // bill or a message.
        if (!usableExpedPlanIds(view).isEmpty()) {
            BillShowParameter parameter = new BillShowParameter();
            // ADDNEW opens an empty new bill. params goes through unchanged as custom params, so
            // the caller must supply every key the bill form reads.
            parameter.setStatus(OperationStatus.ADDNEW);
            show(view, parameter, "cadm_expedbill", params, null);
        }
    }

    /**
     * 考察单发起考察：可选已审核且可用的考察方案，带考察单的任期（未选任期时为空任期）
     */
    public void showStartExpedWindow(IFormView view, DynamicObject tenure, CloseCallBack callBack) {
        List<Long> examPlanIds = usableExpedPlanIds(view);
        // Return without opening anything when no plan is usable, because usableExpedPlanIds has
        // already shown the tip.
        if (examPlanIds.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("isRestartExamCoop", false);
        customParams.put("adjustexamplan", false);
        // The dialog receives the full List<Long> of usable plan ids under the key expedplan.
        customParams.put("expedplan", examPlanIds);
        // The tenure is sent as one Base64 string. A null tenure is replaced by an empty
        // cadm_tenure object, so this param is never null.
        customParams.put("tenure", SerializationUtils.serializeToBase64(tenure == null ? TENURE_HELPER.generateEmptyDynamicObject() : tenure));
        // callBack is passed through unchanged. The caller picks the action id it will check on
        // close; for example, ExpedBillEdit uses startexped.
        show(view, new FormShowParameter(), "cadm_startexped", customParams, callBack);
    }

    /**
     * 发起考察弹窗确认后（取消时无回传），以所选方案（sourcevid）与各项目组的被访谈人执行考察单的发起考察操作
     */
    public void startExpedAfterCloseCallBack(IFormView view, ClosedCallBackEvent evt) {
        // A dialog closed without a Map result makes this method a no-op. The instanceof check
        // also rules out null.
        if (evt.getReturnData() instanceof Map) {
            Map<String, Object> returnData = CastUtils.castMap(evt.getReturnData(), String.class);
            OperateOption option = OperateOption.create();
            // String.valueOf turns a missing expedplan into the text "null" instead of throwing.
            option.setVariableValue("expedplan", String.valueOf(returnData.get("expedplan")));
            // interviewee is serialized to Base64 again because operation variables are set as
            // strings.
            option.setVariableValue("interviewee", SerializationUtils.serializeToBase64(returnData.get("interviewee")));
            view.invokeOperation("save_startexped", option);
        }
    }

    /**
     * 已审核且可用的考察方案，没有时提示
     */
    private static List<Long> usableExpedPlanIds(IFormView view) {
        // Reads only the id column of cadm_examplan rows matching both filters and maps each row
        // to a Long.
        List<Long> examPlanIds = Arrays.stream(new HRBaseServiceHelper("cadm_examplan").queryOriginalArray("id",
                new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}))
                .map(plan -> plan.getLong("id")).collect(Collectors.toList());
        if (examPlanIds.isEmpty()) {
            // The tip is shown here as a side effect, so callers only need to check whether the
            // list is empty.
            view.showTipNotification(ResManager.loadKDString("没有可用的考察方案，请先维护考察方案。", "TenureFormService_0", "tdc-cadm-formplugin"));
        }
        return examPlanIds;
    }

    /**
     * 结束考察：在考察单上填写考察结果与评语
     */
    public void showFinishWindow(IFormView view, Object expedBillPk, CloseCallBack callBack) {
        BillShowParameter parameter = new BillShowParameter();
        // setPkId makes the dialog load the existing review bill with this key instead of creating
        // one.
        parameter.setPkId(expedBillPk);
        show(view, parameter, "cadm_finishexped", new HashMap<>(), callBack);
    }

    /**
     * 终止考察：带人员姓名、考察单及列表上的默认终止原因（customReason）
     */
    public void showTerminateWindow(IFormView view, Object personName, Object expedBillId, CloseCallBack callBack) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("name", personName);
        customParams.put("expedBillId", expedBillId);
        // customReason is copied from the calling view's own show parameters. It is whatever that
        // view was opened with, or null if it was opened without it.
        customParams.put("customReason", view.getFormShowParameter().getCustomParam("customReason"));
        show(view, new FormShowParameter(), "cadm_stopexped", customParams, callBack);
    }

    /**
     * 确认转正结果：新建确认申请单，带入人员及任期日期
     */
    public void showApplyWindow(IFormView view, Map<String, Object> params, CloseCallBack callBack) {
        // params becomes the dialog's custom params unchanged.
        show(view, new FormShowParameter(), "cadm_confirmapply", params, callBack);
    }

    /**
     * A null callBack, as from showExploreWindow, means the caller gets no close notification.
     */
    private static void show(IFormView view, FormShowParameter parameter, String formId, Map<String, Object> customParams,
            CloseCallBack callBack) {
        parameter.setFormId(formId);
        // getOpenStyle is modified in place, so this setting stays on the parameter that showForm
        // receives.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
