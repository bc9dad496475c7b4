/*
 * Runs the form for a probation-review cooperation bill, in which a handler rates each exam item
 * and records a result. preOpenForm runs first: it resolves the bill id, refuses to open when the
 * current user is not a cooperation handler (unless opened from the exam bill), and opens in edit
 * mode only while the bill is to be handled. beforeBindData builds one rate control per exam item
 * inside "rateflex" and seeds each score into the page cache under "rateap-<examItemId>".
 * onGetControl serves those keys with Rate controls that report to update(), which rewrites the
 * cache. beforeDoOperation copies the cached scores into the entry rows on save or submit, and
 * after a successful submit the parent is notified, refreshed and this view closed.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ExpedCoopBillApplicationService;
import kd.tdc.cadm.bussiness.application.service.TenureApplicationService;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedCoopStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;

/**
 * 转正考察协作单表单插件
 */
public class ExpedCoopBillEdit extends HRDataBaseEdit implements RateListener {

    /**
     * Looked up once when the class loads and shared by every instance of the plugin.
     */
    private static final TenureApplicationService tenureService = ServiceFactory.getService(TenureApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final ExpedCoopBillApplicationService expedCoopService = ServiceFactory.getService(ExpedCoopBillApplicationService.class);
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject dataEntity = getModel().getDataEntity();
        getModel().setValue("createdatenew", dataEntity.getDate("createtime"));
        Long id = dataEntity.getLong("id");
        String coopStatus = dataEntity.getString("coopstatus");
        long handlerId = dataEntity.getLong("handler_id");
        // Only checked against null: any value means the bill is being shown from the exam bill as
        // a read-only view.
        Object showFromExamBill = this.getView().getFormShowParameter().getCustomParam("showFromExamBill");
        // Lock list handed to every rate control built by createAp; it widens to include new and
        // edit, and save/submit are hidden, when the bill is not to be handled or is viewed from
        // the exam bill.
        String lock = "view,submit,audit";
        if (!ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus) || showFromExamBill != null) {
            lock = "new,edit,view,submit,audit";
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit");
        }
        DynamicObject expedCoop = expedCoopService
                .queryExpedCoopBillById("entryentity.examitem,entryentity.itemremark,entryentity.score", id);
        List<ExamItemBo> examItemBoList = cadmFormService.convertCoopBillToExamItemBos(expedCoop);
        // Runs before the rate controls are built, so any scores it zeroes are the ones shown and
        // cached.
        if (showFromExamBill != null) {
            setValueFromParent(coopStatus, examItemBoList, handlerId);
        }
        FlexPanelAp flexPanelAp = createAp(examItemBoList, lock);
        Container flexPanel = (Container) getView().getControl("rateflex");
        // Runtime items must be in the container before the getControl calls below, which
        // onGetControl answers for every "rateap-" key.
        flexPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        for (ExamItemBo examItemBo : examItemBoList) {
            String examItemId = examItemBo.getExamItemId();
            BigDecimal score = examItemBo.getScore();
            String key = "rateap-" + examItemId;
            // Cached as a string; beforeDoOperation parses it back with new BigDecimal and
            // update() overwrites it when the user rates.
            getView().getPageCache().put(key, score.toString());
            Rate rate = (Rate) getView().getControl(key);
            rate.setRateScore(score);
        }
        // Sends the new rate layout to the client; without it the controls built above would not
        // appear.
        getView().updateControlMetadata("rateflex", flexPanelAp.createControl());
        DynamicObjectCollection interviewee = getModel().getDataEntity().getDynamicObjectCollection("interviewee");
        // The default interviewee hint is shown only when the interviewee collection is empty.
        getView().setVisible(CollectionUtils.isEmpty(interviewee), new String[]{"defaultinterviewee"});
        showPerInfoCardFlex(dataEntity);
        setCoopResultCombo();
        // Values written while binding (createdatenew and any cleared fields) must not count as
        // user edits.
        getModel().setDataChanged(false);
    }

    /**
     * Keeps the stored result only for completed bills or abandoned bills with a nonzero handler;
     * otherwise it blanks result and comment and zeroes every score, so in-progress values are not
     * shown. Example: abandoned with handlerId 0 gives isDiscard false, so everything is cleared.
     */
    private void setValueFromParent(String coopStatus, List<ExamItemBo> examItemBoList, long handlerId) {
        boolean isCompleted = ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus);
        boolean isDiscard = (ExpedCoopStatusEnum.ABANDONED.getNumber().equals(coopStatus)) && handlerId != 0L;
        if (!isCompleted && !isDiscard) {
            getModel().setValue("coopresult", "");
            getModel().setValue("coopcomment", "");
            getModel().setValue("score", Integer.valueOf(0));
            examItemBoList.forEach(p -> p.setScore(BigDecimal.ZERO));
        }
    }

    /**
     * When the bill is not shown from the exam bill, displays the attachments of the bill's exam
     * plan in "examplanpanel", hiding the panel and its label when there are none.
     */
    private void loadAttachments() {
        Object showFromExamBill = this.getView().getFormShowParameter().getCustomParam("showFromExamBill");
        if (showFromExamBill == null) {
            DynamicObject examPlan = (DynamicObject) getModel().getValue("expedplan");
            long examPlanId = examPlan.getLong("id");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_examplan",
                    Long.valueOf(examPlanId), "attachmentpanelap");
            if (CollectionUtils.isEmpty(attachments)) {
                this.getView().setVisible(Boolean.FALSE, "examplanpanel", "attachlab");
            } else {
                this.getView().setVisible(Boolean.TRUE, "examplanpanel", "attachlab");
                AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("examplanpanel");
                attachmentPanel.bindData(attachments);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each of the four status panels is visible only when its status matches; a status
        // matching none hides all four.
        String coopStatus = getModel().getDataEntity().getString("coopstatus");
        this.getView().setVisible(ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(coopStatus), "behandle");
        this.getView().setVisible(ExpedCoopStatusEnum.COMPLETED.getNumber().equals(coopStatus), "completed");
        this.getView().setVisible(ExpedCoopStatusEnum.TERMINATED.getNumber().equals(coopStatus), "terminated");
        this.getView().setVisible(ExpedCoopStatusEnum.ABANDONED.getNumber().equals(coopStatus), "abandoned");
        loadAttachments();
        Object showFromExamBill = this.getView().getFormShowParameter().getCustomParam("showFromExamBill");
        if (showFromExamBill != null) {
            long id = (Long) this.getModel().getValue("id");
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("cadm_expedcooperate",
                    Long.valueOf(id), "attachmentpanelap");
            // The bill's own attachments appear only when it is completed and has at least one;
            // otherwise the panel and label are hidden.
            if (CollectionUtils.isEmpty(attachments)
                    || !ExpedCoopStatusEnum.COMPLETED.getNumber().equals(getModel().getDataEntity().getString("coopstatus"))) {
                this.getView().setVisible(Boolean.FALSE, "attachmentpanelap", "attachlap");
            } else {
                AttachmentPanel attachmentPanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
                attachmentPanel.bindData(attachments);
            }
        }
    }

    /**
     * Opens the person info card read-only inside "personinfocardview". depemp and employee ids
     * come from the tenure record, looked up by the bill's tenure key, while the person id comes
     * from the bill itself.
     */
    private void showPerInfoCardFlex(DynamicObject dataEntity) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_appointbaseinfo");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);

        DynamicObject tenureDy = tenureService.queryTenureOriginalOneById("depemp.id,employee.id",
                dataEntity.getDynamicObject("tenure").getPkValue());
        showParameter.setCustomParam("depEmpId", tenureDy.getString("depemp.id"));
        showParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        showParameter.setCustomParam("employee", tenureDy.getString("employee.id"));
        showParameter.getOpenStyle().setTargetKey("personinfocardview");
        getView().showForm(showParameter);
    }

    /**
     * Uses the bill's own result plan, falling back to the one on its exam plan, and makes one
     * combo item per entry row with the result string as both caption and value. Example: rows
     * "pass" and "fail" give two items, and repeated results give repeated items.
     */
    private void setCoopResultCombo() {
        DynamicObject examResultPlan = (DynamicObject) getModel().getValue("examresultplan");
        if (examResultPlan == null) {
            DynamicObject examPlan = (DynamicObject) getModel().getValue("expedplan");
            Long examResultPlanId = examPlan.getDynamicObject("examresultplan").getLong("id");
            examResultPlan = expedCoopService.queryExamResultPlanByExamResultPlanId(examResultPlanId);
        }
        ComboEdit comboEdit = (ComboEdit) getControl("coopresult");
        List<ComboItem> data = new ArrayList<>();
        DynamicObjectCollection resultPlanEntry = examResultPlan.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryRow : resultPlanEntry) {
            String result = entryRow.getString("result");
            data.add(new ComboItem(new LocaleString(result), result));
        }
        comboEdit.setComboItems(data);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        if (key.startsWith("rateap-")) {
            Rate rate = new Rate();
            rate.setKey(key);
            rate.setView(getView());
            rate.addRateListener(this);
            args.setControl(rate);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Before save or submit, each entry row's score is taken from the cache key built from its
        // exam item id, so the model holds what the rate controls last showed.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            Map<String, String> rateScoreMap = getView().getPageCache().getAll();
            DynamicObjectCollection examItemScoreRows = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity");
            for (int i = 0; i < examItemScoreRows.size(); i++) {
                DynamicObject row = examItemScoreRows.get(i);
                String examItemId = row.getDynamicObject("examitem").getString("id");
                String key = "rateap-" + examItemId;
                BigDecimal score = new BigDecimal(rateScoreMap.get(key));
                // Row index i matches the loop position, so each score lands in its own row.
                getModel().setValue("score", score, i);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // Re-shows the exam plan attachments after save or submit.
            loadAttachments();
        }
        // 关闭页面前刷新父页面
        if (HRStringUtils.equals(args.getOperateKey(), "submit")
                && args.getOperationResult().isSuccess()) {
            IFormView parentView = getView().getParentView();
            //提示父页面提交结果
            parentView.showSuccessNotification(ResManager.loadKDString("提交成功。", "ExpedCoopBillEdit_0", "tdc-cadm-formplugin", new Object[0]));
            parentView.invokeOperation("refresh");
            getView().sendFormAction(parentView);
            getView().close();
        }

    }

    /**
     * Adds, for each exam item in order, a numbered label starting at 1, a remark label when a
     * remark exists, then its rate control. Example: two items, the second with a remark, give
     * label 1, rate 1, label 2, remark 2, rate 2.
     */
    private FlexPanelAp createAp(List<ExamItemBo> examItemBoList, String lock) {
        FlexPanelAp containerAp = cadmFormService.createFlexPanelAp("rateflex");
        int index = 1;
        for (ExamItemBo examItemBo : examItemBoList) {
            String examItemId = examItemBo.getExamItemId();
            LabelAp labelAp = cadmFormService.createLabelAp(index, examItemBo);
            containerAp.getItems().add(labelAp);
            if (HRStringUtils.isNotEmpty(examItemBo.getItemRemark())) {
                LabelAp remarkLabelAp = cadmFormService.createRemarkLabelAp(examItemBo);
                containerAp.getItems().add(remarkLabelAp);
            }
            RateAp rateAp = cadmFormService.createRateAp(examItemId, lock);
            containerAp.getItems().add(rateAp);
            index++;
        }
        return containerAp;
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter baseShowParameter = (BillShowParameter) e.getSource();
        String pkId = (String) baseShowParameter.getCustomParam("formPkId");
        // A non-empty "formPkId" string parameter replaces the bill id that is then queried.
        if (HRStringUtils.isNotEmpty(pkId)) {
            baseShowParameter.setPkId(Long.valueOf(pkId));
        }

        DynamicObject expedCoopDy = expedCoopService.queryExpedCoopBillById("coopstatus,coophandler,person.name", (Long) baseShowParameter.getPkId());
        String expedCoopStatus = expedCoopDy.getString("coopstatus");
        List<Long> handlerIds = expedCoopDy.getDynamicObjectCollection("coophandler").stream()
                .map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toList());
        if (ExpedCoopStatusEnum.isViewStatus(expedCoopStatus)) {
            baseShowParameter.setStatus(OperationStatus.VIEW);
        }

        baseShowParameter.setCaption(ResManager.loadKDString("转正考察协作-{0}", "ExpedCoopBillEdit_1", "tdc-cadm-formplugin", expedCoopDy.getString("person.name")));
        long currUserId = RequestContext.get().getCurrUserId();
        Object showFromExamBill = baseShowParameter.getCustomParam("showFromExamBill");
        // Users outside the handler list are refused unless the bill is shown from the exam bill.
        if (showFromExamBill == null && !handlerIds.contains(currUserId)) {
            e.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "ExpedCoopBillEdit_2", "tdc-cadm-formplugin"));
            e.setCancel(true);
        }
        boolean opStatus = ExpedCoopStatusEnum.TO_BE_HANDLED.getNumber().equals(expedCoopStatus);
        // Set last, so this decides the opening status: edit only for bills to be handled, view
        // otherwise.
        baseShowParameter.setStatus(opStatus ? OperationStatus.EDIT : OperationStatus.VIEW);

    }

    @Override
    public void update(RateEvent rateEvent) {
        Control rate = (Control) rateEvent.getSource();
        String key = rate.getKey();
        Number rateScore = rateEvent.getRateScore();
        // Stores the new score under the control key, e.g. "rateap-<examItemId>" mapped to "4",
        // for beforeDoOperation to read.
        getView().getPageCache().put(key, rateScore.toString());
    }
}
