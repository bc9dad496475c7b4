/*
 * Runs the dialog that starts a probation review from its parent form. The opener passes custom
 * parameters: restart and adjust flags, the candidate exam plan ids, and a Base64-serialized
 * tenure object. On binding, the plan field is restricted to those ids and defaulted to the first.
 * Whenever a plan is set, its item-group rows are copied into "examplanentry" with handlers from
 * the service, and its attachments are shown. A successful "donothing_confirm" returns the plan's
 * source vid, the interviewee map and the adjust flag to the parent, then closes.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedBillApplicationService;

/**
 * 发起转正考察表单插件
 */
public class StartExpedPlugin extends HRDynamicFormBasePlugin {

    private final static Log LOG = LogFactory.getLog(StartExpedPlugin.class);
    private static final ExpedBillApplicationService expedService = ServiceFactory.getService(ExpedBillApplicationService.class);
    private static final String ADJUST_HANDLER_FLEX = "adjusthandler";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Organization is copied from the parent form's model.
        getModel().setValue("org", getView().getParentView().getModel().getValue("org"));

        // Both flags are unboxed from Boolean, so the opener has to pass them.
        boolean isRestartExamCoop = (Boolean) getView().getFormShowParameter().getCustomParam("isRestartExamCoop");
        boolean isAdjustExamPlan = (Boolean) getView().getFormShowParameter().getCustomParam("adjustexamplan");
        if (!isRestartExamCoop) {
            getView().setVisible(Boolean.FALSE, new String[]{"repeatstartexplore"});
        }
        if (!isAdjustExamPlan) {
            getView().setVisible(Boolean.FALSE, new String[]{ADJUST_HANDLER_FLEX});
        }
        setExpedPlanFilterAndDefaultVal();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the entry for the default plan; propertyChanged repeats this whenever "expedplan"
        // changes.
        showExpedPlanEntryByExamPlanId();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        if ("expedplan".equals(key)) {
            showExpedPlanEntryByExamPlanId();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("donothing_confirm".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String, Object> returnData = new HashMap<>(16);
            // Returns the plan's "sourcevid" rather than its id.
            long examPlanSourceVid = getModel().getDataEntity().getDynamicObject("expedplan").getLong("sourcevid");
            returnData.put("expedplan", examPlanSourceVid);
            returnData.put("success", true);
            returnData.put("interviewee", getInterviewee());

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            boolean isAdjustExamPlan = (Boolean) formShowParameter.getCustomParam("adjustexamplan");
            returnData.put("adjustexamplan", isAdjustExamPlan);
            // 将值返回给父页面
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * 考察项目组面试官
     */
    private Map<String, List<Long>> getInterviewee() {
        // Maps each item group name to its interviewees' master ids; two rows with the same group
        // name leave only the later row's list.
        Map<String, List<Long>> rltMap = new HashMap<>(16);
        DynamicObjectCollection examPlanEntry = getModel().getDataEntity().getDynamicObjectCollection("examplanentry");
        for (DynamicObject row : examPlanEntry) {
            String itemGroupName = row.getString("itemgroup.name");
            DynamicObjectCollection interviewee = row.getDynamicObjectCollection("interviewee");
            rltMap.put(itemGroupName, interviewee.stream().map(p -> p.getLong("fbasedataid.masterid")).collect(Collectors.toList()));
        }
        return rltMap;
    }

    private void setExpedPlanFilterAndDefaultVal() {
        // The plan list both filters the selectable plans and supplies the default, which is the
        // first id when no plan is set yet.
        List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("expedplan");
        BasedataEdit examPlanEdit = (BasedataEdit) getView().getControl("expedplan");
        examPlanEdit.setQFilter(new QFilter("id", "in", ids));
        Object examPlan = getModel().getValue("expedplan");
        if (examPlan == null) {
            getModel().setValue("expedplan", ids.get(0));
        }
    }

    private void showExpedPlanEntryByExamPlanId() {
        DynamicObject expedPlan = getModel().getDataEntity().getDynamicObject("expedplan");
        if (expedPlan != null) {
            Long examPlanId = expedPlan.getLong("id");
            loadExamPlanEntry(expedService.queryExamPlanByExamPlanId(examPlanId));
            loadAttachments(examPlanId);
        }
    }

    /**
     * Shows the exam plan's attachments, hiding the panel and its label when there are none.
     */
    private void loadAttachments(Long examPlanId) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_examplan", examPlanId, "attachmentpanelap");
        if (CollectionUtils.isEmpty(attachments)) {
            getView().setVisible(Boolean.FALSE, "attachmentpanelap", "attachlabel");
        } else {
            getView().setVisible(Boolean.TRUE, "attachmentpanelap", "attachlabel");
            AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
            attachmentPanel.bindData(attachments);
        }
    }

    private void loadExamPlanEntry(DynamicObject examPlan) {
        String tenureData = (String) getView().getFormShowParameter().getCustomParam("tenure");
        // The parent passes the tenure as a Base64 string; it gets the parent's creator before
        // being used to work out the handlers.
        DynamicObject tenureDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(tenureData);
          // 创建人
        tenureDy.set("creator", getView().getParentView().getModel().getDataEntity().get("creator"));
        // Handler ids are keyed by the plan entry row's id as a string.
        Map<String, List<Long>> handlerMap =expedService.getExpedCoopHandlerMap(examPlan,tenureDy);
        // 删除原数据
        getModel().deleteEntryData("examplanentry");
        DynamicObjectCollection examPlanEntryRows = examPlan.getDynamicObjectCollection("examplanentry");
        // 方案分录有值时按行填充
        if (examPlanEntryRows != null && examPlanEntryRows.size() > 0) {
            // One new row per plan row; plan row i is written to the row index at indexArr[i]. An
            // empty plan leaves the entry empty and the buttons untouched.
            int[] indexArr = getModel().batchCreateNewEntryRow("examplanentry", examPlanEntryRows.size());
            getView().setVisible(Boolean.TRUE, new String[]{"btn_ok", "btn_cancel"});
            for (int i = 0; i < indexArr.length; i++) {
                DynamicObject row = examPlanEntryRows.get(i);
                String id = row.getString("id");
                Long itemGroupId = row.getDynamicObject("itemgroup").getLong("id");
                DynamicObjectCollection examItems = row.getDynamicObjectCollection("planexamitem");
                getModel().setValue("itemgroup", itemGroupId, indexArr[i]);
                getModel().setValue("planexamitem", examItems.stream().map(item -> item.getDynamicObject("fbasedataid").getLong("id")).toArray(), indexArr[i]);
                List<Long> coopHandlerIds = handlerMap.get(id);
                LOG.info("examplanentry-id:{},coopHandlerIds：{}",id,coopHandlerIds);
                if (!CollectionUtils.isEmpty(coopHandlerIds)) {
                    // Handlers are set only when the service returned some for this row.
                    getModel().setValue("coophandler", coopHandlerIds.toArray(), indexArr[i]);
                }
            }
        }
        getView().updateView("examplanentry");
    }
}
