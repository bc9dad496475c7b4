/*
 * List plugin for release bills: it shows only the current user's bills and drives release, reject
 * and withdraw from the list. The release path has three steps. Before "listrelease", every
 * selected row's release status is checked. After it succeeds, releaseCore opens the
 * "cadm_releasewindow" modal with generated batch and file numbers. When that window closes,
 * closedCallBack checks the "hasreleaseperm" operation, re-reads the bills, reports per-bill
 * results and releases the still-releasable ones with the window's returned data. Reject and
 * withdraw load the selected bills into shared static form services before validation, then hand
 * the popup results back to those services.
 */
package kd.tdc.cadm.formplugin.web.release;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.ReleaseBillApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchWithdrawFormService;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class AppointReleaseList extends HRCoreBaseBillList {

    /**
     * The services below are static and shared by every instance of this plugin, so per-request
     * data such as the bills passed to setExportBills sits on these shared objects.
     */
    private static final FormCommonService FORM_COMMON_SERVICE = FormServiceFactory.getService(FormCommonService.class);
    private static final ReleaseBillApplicationService RELEASE_BILL_APPLICATION_SERVICE = ServiceFactory.getService(ReleaseBillApplicationService.class);
    private static final CadmFormService CADM_FORM_SERVICE = ServiceFactory.getService(CadmFormService.class);
    private static final AppointBatchRejectFormService REJECT_FORM_SERVICE = ServiceFactory.getService(AppointBatchRejectFormService.class);
    private static final AppointBatchWithdrawFormService WITHDRAW_FORM_SERVICE = ServiceFactory.getService(AppointBatchWithdrawFormService.class);
    /**
     * Release statuses that setFilter hides from the list: bills not yet triggered and deleted
     * ones.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(ReleaseStatusEnum.NOT_TRIGGER.getNum(), ReleaseStatusEnum.DEL.getNum());
    private static final DismissPositionCommonService DISMISS_POSITION_COMMON_SERVICE = ServiceFactory.getService(DismissPositionCommonService.class);
    private static final NominateCommonFormService NOMINATE_COMMON_FORM_SERVICE = ServiceFactory.getService(NominateCommonFormService.class);
    /**
     * Field key of the list column whose cells packageData fills through the dismiss-position
     * service.
     */
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";
    /**
     * Operation key invoked in closedCallBack; the release only goes ahead if this operation
     * returns a successful result.
     */
    private static final String HAS_RELEASE_PERM = "hasreleaseperm";

    @Override
    public void beforeBindData(EventObject e) {
        // Only the parent binding runs; no extra data is prepared here.
        super.beforeBindData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks for the release, recall-release and reject controls so the parent's
        // click handling receives them.
        this.addClickListeners("release", "recallrelease", "reject");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The current user's id is matched against the multi-valued handler field, so a bill is
        // listed only when this user is one of its handlers.
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("releasestatus", "not in", STATUS_LIST);
        e.getQFilters().add(handlerFilter);
        e.getQFilters().add(statusFilter);
        // Bills whose nominate bill is still waiting for appointment are hidden as well; all three
        // filters are combined together.
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=", AppointStatusEnum.WAIT_APPOINT.getVal());
        e.getQFilters().add(appointStatusQFilter);
        // Ascending release status groups rows by status; within a status, the newest bills come
        // first.
        e.setOrderBy("releasestatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swaps in a custom data provider that is given this plugin and the "handler" field key.
        args.setListDataProvider(new CadmFormService.CadmListShowHandler(this, "handler"));
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        ColumnDesc source = (ColumnDesc) evt.getSource();
        // packageData runs per cell; only the dismiss-position column is rewritten, and all other
        // columns keep the platform value.
        String fieldKey = source.getFieldKey();
        // 拟免职务列
        if (WILL_DISMISS_POSITION.equals(fieldKey)) {
            // The value is built from the dismiss job name and standard position name fields as
            // well as the position column itself.
            DISMISS_POSITION_COMMON_SERVICE.packageDismissPositionData(evt, WILL_DISMISS_POSITION,"nominatebill.djob.name","nominatebill.dstandardposition.name");
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Passes "person.number" to the shared column setup.
        FORM_COMMON_SERVICE.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("listrelease".equals(operateKey)) {
            // 校验发布状态
            DynamicObject[] releaseArr = this.getSelectRows();
            // Bill numbers of selected rows whose status fails canBeRelease; one such row is
            // enough to block the whole batch.
            List<String> statusNoOkList = Arrays.stream(releaseArr).filter(releaseBill -> !ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus"))).map(release -> release.getString("billno")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(statusNoOkList)) {
                String errorMess = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u4ec5\u53ef\u63d0\u4ea4\u53d1\u5e03\u72b6\u6001\u4e3a\u201c\u5f85\u53d1\u5e03/\u5f85\u91cd\u65b0\u53d1\u5e03\u201d\u7684\u6570\u636e\u3002",
                        "AppointReleaseList_5", "tdc-cadm-formplugin");
                this.getView().showErrorNotification(errorMess);
                BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_appointrelease", formOperate,
                        new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25\u3002\u4ec5\u53ef\u63d0\u4ea4\u53d1\u5e03\u72b6\u6001\u4e3a\u201c\u5f85\u53d1\u5e03/\u5f85\u91cd\u65b0\u53d1\u5e03\u201d\u7684\u6570\u636e\u3002",
                                "AppointReleaseList_5", "tdc-cadm-formplugin"));
                // Cancelling stops the operation, so afterDoOperation never sees a successful
                // "listrelease" and the release window does not open.
                args.setCancel(true);
                return;
            }
        }
        if ("reject".equals(operateKey)) {
            // The selected bills must be stored on the service before its validator runs, because
            // the validator is called with only the args, the key and this view.
            REJECT_FORM_SERVICE.setExportBills(this.queryReleaseBills());
            REJECT_FORM_SERVICE.callValidatorBeforeDoOperation(args, "reject", this);
        }
        if ("withdraw".equals(operateKey)) {
            // Same order as reject: store the bills on the withdraw service, then validate.
            WITHDRAW_FORM_SERVICE.setExportBills(this.queryReleaseBills());
            WITHDRAW_FORM_SERVICE.callValidatorBeforeDoOperation(args, "withdraw", this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The window opens only when the list operation succeeded, which includes passing the
        // status check in beforeDoOperation.
        if ("listrelease".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.releaseCore();
        }
        if (operateKey.equals("reject") || operateKey.equals("withdraw")) {
            // Both reject and withdraw refresh through the reject service's method.
            REJECT_FORM_SERVICE.refreshAfterDoOperation(args, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actId = closedCallBackEvent.getActionId();
        Map<String, Object> returnMap = CastUtils.castMap(closedCallBackEvent.getReturnData(), String.class);
        // An empty or absent return map, for example when the popup is closed without confirming,
        // ends handling for every action id below.
        if (CollectionUtils.isEmpty(returnMap)) {
            return;
        }
        // 发布弹窗关闭后执行发布
        if ("cadm_releasewindow".equals(actId)) {
            // Runs a separate operation as a permission gate; a null result is treated the same as
            // a failure.
            OperationResult hasReleasePerm = this.getView().invokeOperation(HAS_RELEASE_PERM);
            if (hasReleasePerm == null || !hasReleasePerm.isSuccess()) {
                return;
            }
            DynamicObject[] releaseArr = this.getSelectRows();
            List<Object> idList = Arrays.stream(releaseArr).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            // Bills are read again instead of reusing the rows from before the window opened, so
            // the status check below uses current data.
            DynamicObject[] dynamicObjects = RELEASE_BILL_APPLICATION_SERVICE.queryReleaseBills(
                    "id,billno,relsbatchnum,relsfilenum,releasetime,signer,signdate,relsprinttpl,releasestatus,modifytime,relsdealtime,subhandler,instanceid,billstatus", idList);
            // Reports on all re-read bills before any are released, so the counts include bills
            // that will be skipped.
            this.noticeMessage(dynamicObjects, actId);
            // Only bills that pass canBeRelease are released; for example, if 4 were re-read and 1
            // had changed status, 3 go to doReleaseForBatchBill.
            DynamicObject[] releaseBills = Arrays.stream(dynamicObjects).filter(dynamicObject -> ReleaseStatusEnum.canBeRelease(dynamicObject.getString("releasestatus")))
                    .toArray(DynamicObject[]::new);
            // The returned map carries the values entered in the release window and applies to
            // every bill in the batch.
            RELEASE_BILL_APPLICATION_SERVICE.doReleaseForBatchBill(releaseBills, returnMap);
            // Refreshes the list through the "refresh" operation so the new release statuses show.
            this.getView().invokeOperation("refresh");
        }

        if ("withdraw_all".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            // The withdraw and reject popups route back here by action id; each id goes to the
            // matching service handler with the popup's returned map.
            WITHDRAW_FORM_SERVICE.withdrawAllCloseCallBack(returnMap, this);
        }
        if ("withdraw_part".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            WITHDRAW_FORM_SERVICE.withdrawPartCloseCallBack(returnMap, this);
        }

        if ("reject_all".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            REJECT_FORM_SERVICE.rejectAllCloseCallBack(returnMap, this);
        }
        if ("reject_part".equals(actId) && !CollectionUtils.isEmpty(returnMap)) {
            REJECT_FORM_SERVICE.rejectPartCloseCallBack(returnMap, this);
        }
    }

    /**
     * Reports the status check in three ways. With no failures it shows a success message. With
     * one bill selected that fails it shows the plain error. Otherwise it shows a summary plus one
     * line per failed bill number.
     */
    private void noticeMessage(DynamicObject[] dynamicObjects, String actId) {
        // The two lists split the bills by canBeRelease, so their sizes always add up to
        // dynamicObjects.length.
        List<String> statusNotOk = Arrays.stream(dynamicObjects).filter(releaseBill -> !ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus"))).map(release -> release.getString("billno")).collect(Collectors.toList());
        List<String> statusOk = Arrays.stream(dynamicObjects).filter(releaseBill -> ReleaseStatusEnum.canBeRelease(releaseBill.getString("releasestatus"))).map(release -> release.getString("billno")).collect(Collectors.toList());
        String mess = ResManager.loadKDString("\u53d1\u5e03\u6210\u529f", "AppointReleaseList_9", "tdc-cadm-formplugin");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("\u53d1\u5e03", "AppointReleaseList_6", "tdc-cadm-formplugin");
        if (CollectionUtils.isEmpty(statusNotOk)) {
            this.getView().showSuccessNotification(mess);
            // The operation log gets the same outcome as the notification, under the window's
            // action id as the operation key.
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_appointrelease", actId, opNameBridge,
                    new MultiLangEnumBridge("\u53d1\u5e03\u6210\u529f", "AppointReleaseList_9", "tdc-cadm-formplugin"));
            return;
        }
        int failedNum = statusNotOk.size();
        String errorMess = ResManager.loadKDString("\u64cd\u4f5c\u5931\u8d25\u3002\u4ec5\u53ef\u63d0\u4ea4\u53d1\u5e03\u72b6\u6001\u4e3a\u201c\u5f85\u53d1\u5e03/\u5f85\u91cd\u65b0\u53d1\u5e03\u201d\u7684\u6570\u636e\u3002",
                "AppointReleaseList_5", "tdc-cadm-formplugin");
        // For example, 5 selected with 1 not releasable gives the summary with that bill's line.
        if (!CollectionUtils.isEmpty(statusNotOk) && dynamicObjects.length == 1) {
            this.getView().showErrorNotification(errorMess);
            BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_appointrelease", actId, opNameBridge,
                    new MultiLangEnumBridge("\u64cd\u4f5c\u5931\u8d25\u3002\u4ec5\u53ef\u63d0\u4ea4\u53d1\u5e03\u72b6\u6001\u4e3a\u201c\u5f85\u53d1\u5e03/\u5f85\u91cd\u65b0\u53d1\u5e03\u201d\u7684\u6570\u636e\u3002",
                            "AppointReleaseList_5", "tdc-cadm-formplugin"));
            return;
        }

        List<String> errorMsgList = Lists.newArrayList();
        // Example: 3 bills with 1 failing gives total 3, successNum 2 and failedNum 1 in the
        // title, plus one line "billno:message" for the failed bill.
        int total = dynamicObjects.length;
        int successNum = statusOk.size();
        String title = MessageFormat.format(ResManager.loadKDString("\u5171{0}\u6761\u5355\u636e\uff0c\u53d1\u5e03\u64cd\u4f5c\u6210\u529f{1}\u6761\uff0c\u5931\u8d25{2}\u6761\u3002",
                "AppointReleaseList_2", "tdc-cadm-formplugin"), total, successNum, failedNum);
        statusNotOk.forEach(billNo -> errorMsgList.add(billNo + ":" + errorMess));
        CADM_FORM_SERVICE.showBosDefaultOperationResult(title, errorMsgList, this.getView());
        // The log stores the message key unformatted and passes the three counts as strings for
        // its placeholders.
        BosLogService.recordLocalStringOpLogWithNoOp(this.getView(), "cadm_appointrelease", actId, new MultiLangEnumBridge("\u53d1\u5e03", "AppointReleaseList_6", "tdc-cadm-formplugin"),
                new MultiLangEnumBridge("\u5171{0}\u6761\u5355\u636e\uff0c\u53d1\u5e03\u64cd\u4f5c\u6210\u529f{1}\u6761\uff0c\u5931\u8d25{2}\u6761\u3002", "AppointReleaseList_2", "tdc-cadm-formplugin"),
                null, null, "" + total, "" + successNum, "" + failedNum);
    }
    private void releaseCore() {
        // An empty selection opens nothing.
        DynamicObject[] releaseArr = this.getSelectRows();
        if (HRArrayUtils.isEmpty(releaseArr)) {
            return;
        }
        // The batch number and file number come from the code rules of two different entities,
        // both tied to the current org id, and are passed to the window as defaults.
        String releaseBatchId = CodeRuleServiceHelper.getNumber("cadm_appointrelease", this.getModel().getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));
        String fileId = CodeRuleServiceHelper.getNumber("cadm_releasebasebill", this.getModel().getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));
        FormShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cadm_releasewindow");
        showParameter.setCustomParam("releaseBatchId", releaseBatchId);
        showParameter.setCustomParam("fileId", fileId);
        // Bill numbers and ids are passed in the same row order, so position i in both lists
        // refers to the same bill.
        List<String> billList = Arrays.stream(releaseArr).map(release -> release.getString("billno")).collect(Collectors.toList());
        List<Long> billIdList = Arrays.stream(releaseArr).map(release -> release.getLong("id")).collect(Collectors.toList());
        showParameter.setCustomParam("releaseIdList", billList);
        showParameter.setCustomParam("releasePkvalueList", billIdList);
        Map<String, Object> paramsMap = new HashMap<>(16);
        // Release time, signer, sign date and print template are prefilled only for a single bill;
        // with several bills the map stays empty.
        if (releaseArr.length == 1) {
            paramsMap.put("releasetime", releaseArr[0].get("releasetime"));
            paramsMap.put("signer", releaseArr[0].get("signer"));
            paramsMap.put("signdate", releaseArr[0].get("signdate"));
            paramsMap.put("relsprinttpl", releaseArr[0].get("relsprinttpl"));
        }
        showParameter.setCustomParam("paramsMap", paramsMap);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id here is the one closedCallBack checks to run the release after the window
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "cadm_releasewindow"));
        this.getView().showForm(showParameter);
    }

    private DynamicObject[] getSelectRows() {
        // Each primary key is cast to Long, so the list's keys must be Long values.
        List<Long> pkIds = this.getSelectedRows().stream().map(releaseBill -> (Long) releaseBill.getPrimaryKeyValue()).collect(Collectors.toList());
        // Reads the fields used by the status check and the release window, including the stored
        // release time, signer, sign date and print template.
        return RELEASE_BILL_APPLICATION_SERVICE.getOriginalReleaseBillById("id,billno,releasestatus,relsbatchnum,person.number,person.name,releasetime,signer,signdate,relsprinttpl,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name", pkIds);
    }

    private DynamicObject[] queryReleaseBills() {
        // Keys are passed as plain Objects, unlike getSelectRows.
        List<Object> pkIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // Adds nominate position type and job and standard position names for both positions to
        // the fields of getSelectRows; these are the bills given to the reject and withdraw
        // services.
        return RELEASE_BILL_APPLICATION_SERVICE.queryReleaseBills("id,billno,releasestatus,relsbatchnum,person.number,person.name,releasetime,signer,signdate,relsprinttpl,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,nominatebill.positiontype,nominatebill.ajob.name,nominatebill.astandardposition.name,nominatebill.djob.name,nominatebill.dstandardposition.name", pkIds);
    }
}
