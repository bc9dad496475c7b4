/*
 * Lists the issue bills that the current user handles and drives batch issuing and rejecting from
 * the list. setFilter hides bills whose issue status is in STATUS_LIST and records awaiting
 * appointment, ordered by issue status and then newest first. After a successful "batchsubmit",
 * the selected bills are reloaded and every one must be pending issue; a modal dialog then opens
 * with their ids and a batch number. When that dialog closes, its return data is serialized into
 * the option of a "listbatchsubmit" operation. Rejecting passes the selected bills to the reject
 * form service before validation, then hands the "reject_all" and "reject_part" dialog results to
 * the same service.
 */
package kd.tdc.cadm.formplugin.web.issue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.IssueBillApplicationService;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.bussiness.util.CastUtils;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchRejectFormService;
import kd.tdc.cadm.formplugin.web.formservice.DismissPositionCommonService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 干部任免-签发单
 */
public class IssueBillList extends HRCoreBaseList {

    private static final IssueBillApplicationService ISSUE_APPLICATION_SERVICE = ServiceFactory.getService(IssueBillApplicationService.class);

    private static final CadmFormService CADM_FORM_SERVICE = ServiceFactory.getService(CadmFormService.class);

    private static final AppointBatchRejectFormService REJECT_FORM_SERVICE = ServiceFactory.getService(AppointBatchRejectFormService.class);

    /**
     * Issue statuses that setFilter excludes with "not in", so bills that are not triggered or are
     * deleted never appear.
     */
    private static final List<String> STATUS_LIST = Arrays.asList(IssueStatusEnum.UN_TRIGGER.getNumber(), IssueStatusEnum.DEL.getNumber());

    private static final FormCommonService FORM_COMMON_SERVICE = FormServiceFactory.getService(FormCommonService.class);

    private static final DismissPositionCommonService DISMISS_POSITION_COMMON_SERVICE =
            ServiceFactory.getService(DismissPositionCommonService.class);

    private static final NominateCommonFormService NOMINATE_COMMON_FORM_SERVICE = ServiceFactory.getService(NominateCommonFormService.class);

    /**
     * Field key of the to-be-dismissed position column; packageData reformats only this column and
     * also passes the job and standard position keys of the nominate bill.
     */
    private static final String WILL_DISMISS_POSITION = "nominatebill.dposition.name";


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 经手人
        QFilter handlerFilter = new QFilter("handler.fbasedataid", "in", RequestContext.get().getCurrUserId());
        // 过滤签发状态
        QFilter statusFilter = new QFilter("issuestatus", "not in", STATUS_LIST);
        // Only bills whose handler values include the current user id are listed.
        e.addCustomQFilter(handlerFilter);
        e.addCustomQFilter(statusFilter);
        // 暂缓任免的记录不展示
        QFilter appointStatusQFilter = new QFilter("nominatebill.appointstatus", "!=",
                AppointStatusEnum.WAIT_APPOINT.getVal());
        e.getQFilters().add(appointStatusQFilter);
        // Sorts by issue status first and then by creation time, newest first within each status.
        e.setOrderBy("issuestatus asc,createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default list data provider with the Cadm handler built on the "handler"
        // field.
        args.setListDataProvider(new CadmFormService.CadmListShowHandler(this, "handler"));
    }

    @Override
    public void packageData(PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        // Cells in any other column keep their default value.
        if (WILL_DISMISS_POSITION.equals(fieldKey)) {
            DISMISS_POSITION_COMMON_SERVICE.packageDismissPositionData(eve, WILL_DISMISS_POSITION,
                    "nominatebill.djob.name", "nominatebill.dstandardposition.name");
        }
    }

    /**
     * 操作按钮拦截
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Only the reject operation is intercepted; the selected bills are handed to the service
        // before its validator runs, so it holds the current selection during the check.
        if ("reject".equals(operateKey)) {
            REJECT_FORM_SERVICE.setExportBills(getIssueBills());
            REJECT_FORM_SERVICE.callValidatorBeforeDoOperation(args, "reject", this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // A missing operation result counts as failure, so the batch dialog opens only on a
        // confirmed success.
        boolean success = Optional.ofNullable(args.getOperationResult()).map(OperationResult::isSuccess).orElse(false);
        if ("batchsubmit".equals(operateKey) && success) {
            // Reloads the selected bills; one bill that is not pending issue blocks the whole
            // batch. For example, with three rows selected and one already issued, the user gets
            // an error notification and a log entry, and no dialog.
            boolean isPass = checkIssueStatus();
            if (!isPass) {
                recordSubmitErrorInfo(operate);
                return;
            }
            // The click is logged only after the status check has passed.
            BosLogService.recordLocalStringOpLogWithOp(this.getView(), "cadm_appointissue",
                    operate, new MultiLangEnumBridge("点击了“签发”按钮", "IssueBillList_11", "tdc-cadm-formplugin"));
            showBatchIssueDlg();
        }
        // 驳回操作后刷新
        if (operateKey.equals("reject")) {
            // The refresh runs whether or not the reject succeeded.
            REJECT_FORM_SERVICE.refreshAfterDoOperation(args, this);
        }
    }

    /**
     * 弹出批量签发弹框
     */
    private void showBatchIssueDlg() {
        FormShowParameter parameter = new FormShowParameter();
        // 设置form表单
        parameter.setFormId("cadm_batchissuedlg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 回调
        parameter.setCloseCallBack(new CloseCallBack(this, "batchsubmit"));
        // 选中的签发单集合
        parameter.setCustomParam("ids", getSelectedRows().getPrimaryKeyValues());
        // Requires at least one selected row; only the first selected primary key is used to build
        // the batch number.
        Long primaryKeyValue = (Long) getSelectedRows().getPrimaryKeyValues()[0];
        DynamicObject[] dynamicObjects = ISSUE_APPLICATION_SERVICE
                .queryOriginalIssueBillById("id", Collections.singletonList(primaryKeyValue));
        // 按首张签发单生成批次号
        DynamicObject dataEntity = dynamicObjects[0];
        // The number comes from the code rule of cadm_appointissue, applied to the first bill and
        // the current org id, so all selected bills share one batch number.
        String batchNum = CodeRuleServiceHelper
                .readNumber("cadm_appointissue", dataEntity, String.valueOf(RequestContext.get().getOrgId()));
        parameter.setCustomParam("issuebatchnum", batchNum);
        getView().showForm(parameter);
    }

    /**
     * Shows the error to the user and writes the same text to the operation log.
     */
    private void recordSubmitErrorInfo(AbstractOperate operate) {
        String errorMsg = ResManager.loadKDString("操作失败。仅可操作签发状态为“待签发”的数据。", "IssueBillList_7",
                "tdc-cadm-formplugin");
        getView().showErrorNotification(errorMsg);
        BosLogService.recordLocalStringOpLogWithOp(getView(), "cadm_appointissue",
                operate, new MultiLangEnumBridge("操作失败。仅可操作签发状态为“待签发”的数据。", "IssueBillList_7", "tdc-cadm-formplugin"));
    }

    /**
     * 校验签发状态， 如果不全为待签发，则返回false
     *
     */
    private boolean checkIssueStatus() {
        DynamicObjectCollection issueBillObjs = getIssueBillListData();
        // An empty selection yields an empty collection, anyMatch is false and the check passes.
        boolean isStatusError = issueBillObjs.stream()
                .anyMatch(issueBill -> !IssueStatusEnum.TOBE_ISSUE.getNumber().equals(issueBill.getString("issuestatus")));
        return !isStatusError;
    }

    /**
     * 获取当前选择的签发单列表集合
     *
     */
    private DynamicObjectCollection getIssueBillListData() {
        DynamicObjectCollection issueBillObjs = new DynamicObjectCollection();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows.isEmpty()) {
            return issueBillObjs;
        }
        // Collects the selected primary keys, which are then loaded through the entity of the
        // list's bill form.
        Object[] billIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        String entityNumber = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        Map<Object, DynamicObject> issueBillObjsMap = BusinessDataServiceHelper.loadFromCache(billIds, entityNumber);
        // The values come from a map keyed by id, so their order follows the map and not the
        // selection.
        issueBillObjs.addAll(issueBillObjsMap.values());
        return issueBillObjs;
    }

    /**
     * 弹窗回调
     *
     * @param closedCallBackEvent 弹窗参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if ("batchsubmit".equals(actionId)) {
            // Empty return data ends the batch branch without running any operation.
            if (HRObjectUtils.isEmpty(returnData)) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            // The dialog result is carried to "listbatchsubmit" as a Base64 string under the
            // "batchIssueParams" option key.
            operateOption.setVariableValue("batchIssueParams", SerializationUtils.serializeToBase64(returnData));
            this.getView().invokeOperation("listbatchsubmit", operateOption);
        }

        // The cast runs for every action id, but only the reject branches use it, and an empty map
        // skips them.
        Map<String, Object> returnMap = CastUtils.castMap(returnData, String.class);
        if ("reject_all".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            REJECT_FORM_SERVICE.rejectAllCloseCallBack(returnMap, this);
        }

        if ("reject_part".equals(actionId) && !CollectionUtils.isEmpty(returnMap)) {
            REJECT_FORM_SERVICE.rejectPartCloseCallBack(returnMap, this);
        }

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column setup is delegated to the common form service, keyed on person number.
        FORM_COMMON_SERVICE.beforeCreateListColumns(args, "person.number");
    }

    /**
     * 获取选中行对应的签发单
     */
    private DynamicObject[] getIssueBills() {
        // Queries the selected bills with person, bill number, position, job and status fields for
        // the reject service.
        List<Object> pkIds = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        return ISSUE_APPLICATION_SERVICE
                .queryIssueBillById("id,person.name,person.number,billno,nominatebill.aposition.name,nominatebill.appointstatus,nominatebill.dposition.name,issuestatus,nominatebill.positiontype,nominatebill.ajob.name,nominatebill.astandardposition.name,nominatebill.djob.name,nominatebill.dstandardposition.name", pkIds);
    }
}
