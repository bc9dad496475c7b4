/*
 * Drives the publicity bill edit page. preOpenForm rejects missing, untriggered or foreign bills
 * and sets view status and caption; beforeBindData sets button visibility from "pubstatus";
 * afterBindData lays out the info panels and fills batch and file numbers from code rules.
 * Publishing goes through "donothing_publicity": dates are compared with today, and the bill is
 * saved at once as pending-effective or a confirm box is shown. Its answer returns in
 * confirmCallBack, which checks publish permission and saves the chosen status through
 * buildAndSavePublicityInfo. Withdrawal and its follow-up dialog are delegated to form services,
 * and "filepreview" previews the template as a PDF.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.PublicityBillApplicationService;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointPublicityWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/**
 * 信息公示单编辑页插件
 */
public class PublicityBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * Services are looked up once when the class loads and are shared by every open form, so any
     * state they hold is shared too.
     */
    private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory.getService(PrintFormService.class);
    private static final AppointBatchWithdrawFormService withdrawService = ServiceFactory.getService(AppointBatchWithdrawFormService.class);
    // 公示单相关Application
    private static final PublicityBillApplicationService publicityBillApplicationService = ServiceFactory.getService(PublicityBillApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    private static final NominateCommonFormService NOMINATE_COMMON_FORM_SERVICE = ServiceFactory.getService(NominateCommonFormService.class);
    public static final AppointPublicityWithdrawFormService APPOINT_PUBLICITY_WITHDRAW_FORM_SERVICE = ServiceFactory.getService(AppointPublicityWithdrawFormService.class);
    // 公示操作标识
    private static final String PUBLICITY = "publicity";
    // 撤销操作标识
    private static final String UN_PUBLICITY = "unpublicity";
    // 人员信息弹性域
    private static final String TARGET_FLEX_NAME = "perinfo";
    // 保存
    private static final String SAVE = "bar_save";
    // 提交
    private static final String SUBMIT = "bar_submit";
    // 有发布公示权限
    private static final String HAS_PUB_PERM = "haspubperm";
    //任前公示信息弹性域简称
    private static final String FLEX_NOMINATE = "flexnominate";

    @Override
    public void registerListener(EventObject eve) {
        super.registerListener(eve);
        // The template field's F7 picker is routed to beforeF7Select on this plugin.
        BasedataEdit pubFile = this.getView().getControl("pubfile");
        pubFile.addBeforeF7SelectListener(this);
        addClickListeners("filepreview");
    }

    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);
        // 按钮可见性控制
        btnShow();
    }

    /**
     * 按钮可见性控制
     */
    private void btnShow(){
        IFormView view = this.getView();
        String status = getModel().getDataEntity().getString("pubstatus");
        // The result panel starts hidden and is only re-shown by the status checks below, so a
        // status outside those branches never shows it.
        view.setVisible(Boolean.FALSE, "pubresultflex");
        if (PublicityStatusEnum.BE_SUBMIT.getPubStatus().equals(status) ||
                PublicityStatusEnum.COMPLETED.getPubStatus().equals(status)) {
            view.setVisible(Boolean.TRUE, "pubresultflex");
            view.setEnable(Boolean.FALSE, "pubstartdate", "pubenddate",
                    "pubfile", "pubinstruction");
        }
        // Terminated bills lock the same fields, but show the result panel only when "pubresult"
        // already has a value.
        if ( PublicityStatusEnum.TERMINATED.getPubStatus().equals(status)){
            // 终止不允许用户修改
            view.setEnable(Boolean.FALSE, "pubstartdate", "pubenddate",
                    "pubfile", "pubinstruction");
            view.setVisible(!HRStringUtils.isEmpty(getModel().getDataEntity().getString("pubresult")), "pubresultflex");
        }
        // The publish, withdraw, submit and save buttons each follow an enum predicate on the same
        // status, and this rerun after a successful submit keeps them in step.
        getView().setVisible(PublicityStatusEnum.canBePublicity(status), PUBLICITY);
        getView().setVisible(PublicityStatusEnum.canBeWithdraw(status), UN_PUBLICITY);
        getView().setVisible(PublicityStatusEnum.canSubmit(status), SUBMIT);
        getView().setVisible(PublicityStatusEnum.canSave(status), SAVE);
    }

    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);
        // 头部单据信息控制
        cadmFormService.showBillHead(this.getView(), "headbillinfo");
        // 人员信息弹性域信息控制
        cadmFormService.showPersonInfoCard(this.getView(), TARGET_FLEX_NAME);
        // 任前公示信息弹性域信息控制
        List<String> hideFlexList = Lists.newArrayList("recommendedsourceflex");
        hideFlexList.add("attachmentpanel");
        cadmFormService.showAppointInfoFlex(this.getView(),FLEX_NOMINATE,hideFlexList);
        IDataModel model = getModel();
        // 获取单据数据
        DynamicObject dataEntity = model.getDataEntity();
        String status = getModel().getDataEntity().getString("pubstatus");
        // A result becomes mandatory once publicity has reached pending-submit, completed or
        // terminated.
        if (PublicityStatusEnum.BE_SUBMIT.getPubStatus().equals(status) ||
                PublicityStatusEnum.COMPLETED.getPubStatus().equals(status) ||
                PublicityStatusEnum.TERMINATED.getPubStatus().equals(status)) {
            ComboEdit control = this.getControl("pubresult");
            control.setMustInput(true);
        }
        // 动态编号生成
        // 公示批次号
        if (PublicityStatusEnum.BE_PUBLIC.getPubStatus().equals(status)
                || PublicityStatusEnum.RE_PUBLICIZED.getPubStatus().equals(status)) {
            // Numbers are read for the current request's organisation, so the same bill can be
            // numbered differently under another organisation.
            String batchNum = CodeRuleServiceHelper.readNumber("cadm_publicity",dataEntity,String.valueOf(RequestContext.get().getOrgId()));
            model.setValue("pubbatchnum", batchNum);
            // 公示文件号
            String fileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill",dataEntity,String.valueOf(RequestContext.get().getOrgId()));
            model.setValue("pubfilenum", fileNum);
        } else {
            // 公示批次号
            if (HRStringUtils.isEmpty(dataEntity.getString("pubbatchnum"))) {
                String batchNum = CodeRuleServiceHelper.readNumber("cadm_publicity",dataEntity,String.valueOf(RequestContext.get().getOrgId()));
                model.setValue("pubbatchnum", batchNum);
            }
            // 公示文件号
            if (HRStringUtils.isEmpty(dataEntity.getString("pubfilenum"))) {
                String fileNum = CodeRuleServiceHelper.readNumber("cadm_publicitybasebill",dataEntity,String.valueOf(RequestContext.get().getOrgId()));
                model.setValue("pubfilenum", fileNum);
            }
        }
        /* 数据变更标识 需在所有赋值操作后调用 */
        getModel().setDataChanged(false);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        String fieldName = sControl.getKey();
        if ("filepreview".equals(fieldName)){
            DynamicObject pubFileDy = getModel().getDataEntity().getDynamicObject("pubfile");
            // Preview requires a chosen template with a non-empty id; otherwise a tip is shown and
            // nothing is built.
            if (pubFileDy == null || HRStringUtils.isEmpty(pubFileDy.getString("id"))){
                this.getView().showTipNotification(ResManager.loadKDString("请选择“公示模板”。", "PublicityBillEdit_1", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // All bills sharing this batch number are previewed together. With three bills in the
            // batch, three ids are passed; if none is found, only this bill's pk is used.
            DynamicObject[] pubBills = publicityBillApplicationService.getByPubBatchNum("id", dataEntity.getString("pubbatchnum"));
            List<Object> selectList = Lists.newArrayList();
            if (HRArrayUtils.isEmpty(pubBills)){
                selectList.add(dataEntity.getPkValue());
            }else {
                selectList.addAll(Arrays.stream(pubBills).map(pubBill -> pubBill.getLong("id")).collect(Collectors.toList()));
            }
            String pinFormId = dataEntity.getString("pubfile.number");
            // Without a template number the click ends silently with no preview.
            if (!HRStringUtils.isEmpty(pinFormId)) {
                // 报表打印
                String pdfURL = PRINT_FORM_SERVICE.buildPdfURL(getView().getPageId(), "cadm_publicity",
                        PRINT_FORM_SERVICE.createPdfExtParam(dataEntity, selectList, "cadm_publicity"),
                        dataEntity.getString("pubfile.id"));
                PRINT_FORM_SERVICE.previewFile(getView(), pdfURL);
            }
        }
    }

    /**
     * 公示模板弹出框设置
     * @param beforeF7SelectEvent
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        // The picker caption is set here, and the field's shared selection handling is delegated
        // to the nominate form service.
        beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("公示模板", "PublicityBillEdit_12", "tdc-cadm-formplugin", new Object[0]));
        NOMINATE_COMMON_FORM_SERVICE.commonF7Select(beforeF7SelectEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 公示中
        if ("inPublicity".equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())){
            // 权限校验
            OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
            if (hasPubPerm == null || !hasPubPerm.isSuccess()){
                return;
            }
            buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.IN_PUBLIC.getPubStatus());
            this.getView().setStatus(OperationStatus.VIEW);
        }
        // 公示已结束
        if ("completed".equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())){
            // 权限校验
            OperationResult hasPubPerm = this.getView().invokeOperation(HAS_PUB_PERM);
            if (hasPubPerm == null || !hasPubPerm.isSuccess()){
                return;
            }
            buildAndSavePublicityInfo(dataEntity,PublicityStatusEnum.BE_SUBMIT.getPubStatus());
        }
    }

    private void buildAndSavePublicityInfo(DynamicObject dataEntity,String pubStatus){
        // The status is persisted first; the later "refresh" operation reloads the page so the new
        // status drives buttons and fields. The same success notice appears for every status
        // passed in.
        publicityBillApplicationService.updatePublicityBillByStatus(dataEntity, pubStatus);
        IFormView view = this.getView();
        // 给前台一个提示
        view.showSuccessNotification(ResManager.loadKDString("公示成功。", "PublicityBillEdit_7", "tdc-cadm-formplugin", new Object[0]));
        view.invokeOperation("refresh");
        this.getView().sendFormAction(view);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the two date fields are checked, and nothing runs until both hold values.
        String name = args.getProperty().getName();
        IDataModel model = getModel();
        // 公示开始日期&公示结束日期
        if(HRStringUtils.equals("pubstartdate", name)
                || HRStringUtils.equals("pubenddate", name)) {
            Date startDate = (Date) model.getValue("pubstartdate");
            Date endDate = (Date) model.getValue("pubenddate");
            if (startDate == null || endDate == null){
                return;
            }
            // 公示开始日期不能晚于公示结束日期
            if (HRDateTimeUtils.dayAfter(startDate, endDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("“公示开始日期”应早于或等于“公示结束日期”。", "PublicityBillEdit_2", "tdc-cadm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("withdraw".equals(operateKey)){
            // Withdraw checks are delegated with this plugin, so the service can work on this
            // form's view and model.
            APPOINT_PUBLICITY_WITHDRAW_FORM_SERVICE.beforeWithdrawOperationWithSingle(args,this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        String operateKey = args.getOperateKey();
        // "haspubperm" is listed because confirmCallBack invokes it as an operation. A null
        // operation result counts as failure through the Optional.
        if ("submit".equals(operateKey) || "withdraw".equals(operateKey)
                || HAS_PUB_PERM.equals(operateKey)) {
            boolean isSuccess = Optional.ofNullable(args.getOperationResult()).map(OperationResult::isSuccess).orElse(false);
            if (isSuccess) {
                cadmFormService.showBillHead(this.getView(), "headbillinfo");
                if ("withdraw".equals(operateKey)){
                    // After withdrawal the buttons are set directly instead of through btnShow;
                    // the page is still refreshed further down, once the same success is seen.
                    this.getView().setVisible(Boolean.TRUE, SAVE, PUBLICITY, "bar_close");
                    this.getView().setVisible(Boolean.FALSE, UN_PUBLICITY);
                    this.getView().setStatus(OperationStatus.EDIT);
                } else {
                    btnShow();
                }
            }
        }
        // 公示动作
        if ("donothing_publicity".equals(operateKey) && args.getOperationResult().isSuccess()){
            Date startDate = dataEntity.getDate("pubstartdate");
            Date endDate = dataEntity.getDate("pubenddate");
            // Today is truncated to midnight so only the calendar day counts in the checks below.
            Date today = HRDateTimeUtils.truncateDate(new Date());
            // 公示结束日期不能早于公示开始日期
            if (HRDateTimeUtils.dayBefore(endDate, startDate)) {
                view.showErrorNotification(ResManager.loadKDString("“公示开始日期”应早于或等于“公示结束日期”。", "PublicityBillEdit_4", "tdc-cadm-formplugin", new Object[0]));
                return;
            }
            // 公示开始日期晚于当前日期,则更新状态为待生效
            if(HRDateTimeUtils.dayBefore(today, startDate) ){
                // A future start is saved directly, with no confirm box and no "haspubperm" check,
                // unlike the two confirm paths.
                buildAndSavePublicityInfo(dataEntity, PublicityStatusEnum.BE_EFFECTIVE.getPubStatus());
                this.getView().setStatus(OperationStatus.VIEW);
                return;
            }
            // 当前日期晚于公示结束日期,确认后公示状态置为待提交
            if(HRDateTimeUtils.dayAfter(today, endDate)){
                view.showConfirm(ResManager.loadKDString( "“公示结束日期”早于当前日期，将不会触发公示，确认继续？", "PublicityBillEdit_6", "tdc-cadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("completed"));
            } else {
                view.showConfirm( ResManager.loadKDString("“公示开始日期”早于或等于当前日期，请谨慎选择。", "PublicityBillEdit_5", "tdc-cadm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("inPublicity"));
            }
        }
        // 如果是撤销操作，重新刷新页面
        if ("withdraw".equals(operateKey) && args.getOperationResult().isSuccess()){
            getView().invokeOperation("refresh");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The dialog's return data is read as a string-keyed map; a cancelled or empty return
        // leaves "withdraw_all" without effect.
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);
        String actionId = closedCallBackEvent.getActionId();
        if ("withdraw_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)){
            withdrawService.withdrawAllCloseCallBack(returnMap,this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eve) {
        super.preOpenForm(eve);
        BillShowParameter billShowParameter = (BillShowParameter)eve.getSource();
        // A "formPkId" custom parameter, when present, overrides the pk the bill would otherwise
        // open.
        String pkId = (String)billShowParameter.getCustomParam("formPkId");
        if (HRStringUtils.isNotEmpty(pkId)){
            billShowParameter.setPkId(Long.valueOf(pkId));
        }
        // Handler rows are gathered from every returned row, while status and person name come
        // from the first. The query may return several rows for one bill, one per handler.
        DynamicObject[] pubBills = publicityBillApplicationService.queryOriginalById("pubstatus,handler.fbasedataid_id,person.name"
                , billShowParameter.getPkId());
        DynamicObject pubBill = pubBills.length == 0 ? null : pubBills[0];
        String pubStatus = pubBill == null ? null : pubBill.getString("pubstatus");
        // 如果公示单已不存在或状态为未触发则阻断并提示
        if(pubBill == null || PublicityStatusEnum.NOT_TRIGGER.getPubStatus().equals(pubStatus)){
            eve.setCancelMessage(ResManager.loadKDString("当前单据状态已发生变更，您的访问链接已失效。", "PublicityBillEdit_0", "tdc-cadm-formplugin", new Object[0]));
            eve.setCancel(true);
            return;
        }
        // 处理人判断
        List<Long> userIds = Arrays.stream(pubBills).map(p -> p.getLong("handler.fbasedataid_id")).collect(Collectors.toList());
        // Only users listed as handlers may open the bill; everyone else is cancelled with a
        // message.
        if (!userIds.contains(RequestContext.get().getCurrUserId())){
            eve.setCancelMessage(ResManager.loadKDString("你没有当前单据的处理权限，请联系管理员。", "PublicityBillEdit_9", "tdc-cadm-formplugin", new Object[0]));
            eve.setCancel(true);
            return;
        }
        // Statuses the enum marks as view-only open read-only regardless of the requested status.
        if(PublicityStatusEnum.isViewStatus(pubStatus)) {
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        // 标题名称
        String personName = pubBill.getString("person.name");
        // The caption inserts the person's name into the localised pattern, giving "公示-" followed
        // by that name.
        String caption = ResManager.loadKDString("公示-{0}", "PublicityBillEdit_10", "tdc-cadm-formplugin",
                new Object[]{personName});
        billShowParameter.setCaption(caption);
    }
}
