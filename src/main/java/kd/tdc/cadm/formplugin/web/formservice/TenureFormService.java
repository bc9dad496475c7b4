package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description:任期表单服务：发起、结束、终止转正考察与确认转正结果的弹窗
 */
public class TenureFormService {
    private static final HRBaseServiceHelper TENURE_HELPER = new HRBaseServiceHelper("cadm_tenure");

    /**
     * 发起转正考察：可选已审核且可用的考察方案；params 带选中的任期（tenure）时对该任期发起
     */
    public void showExploreWindow(IFormView view, Map<String, Object> params) {
        Object tenureId = params.get("tenure");
        DynamicObject tenure = tenureId == null ? TENURE_HELPER.generateEmptyDynamicObject() : TENURE_HELPER.queryOne("", tenureId);
        List<Long> examPlanIds = Arrays.stream(new HRBaseServiceHelper("cadm_examplan").queryOriginalArray("id",
                new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}))
                .map(plan -> plan.getLong("id")).collect(Collectors.toList());
        Map<String, Object> customParams = new HashMap<>(params);
        customParams.put("isRestartExamCoop", false);
        customParams.put("adjustexamplan", false);
        customParams.put("expedplan", examPlanIds);
        customParams.put("tenure", SerializationUtils.serializeToBase64(tenure));
        show(view, new FormShowParameter(), "cadm_startexped", customParams, null);
    }

    /**
     * 结束考察：在考察单上填写考察结果与评语
     */
    public void showFinishWindow(IFormView view, Object expedBillPk, CloseCallBack callBack) {
        BillShowParameter parameter = new BillShowParameter();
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
        customParams.put("customReason", view.getFormShowParameter().getCustomParam("customReason"));
        show(view, new FormShowParameter(), "cadm_stopexped", customParams, callBack);
    }

    /**
     * 确认转正结果：新建确认申请单，带入人员及任期日期
     */
    public void showApplyWindow(IFormView view, Map<String, Object> params, CloseCallBack callBack) {
        show(view, new FormShowParameter(), "cadm_confirmapply", params, callBack);
    }

    private static void show(IFormView view, FormShowParameter parameter, String formId, Map<String, Object> customParams,
            CloseCallBack callBack) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParams);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
