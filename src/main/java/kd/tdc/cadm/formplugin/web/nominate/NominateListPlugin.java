/*
 * List plugin for appointment bills that shows only bills whose apply kind is appoint, sorted by
 * appointment status and then newest first. When opened with dataSource "departMsg" or
 * "withdrawDepartMsg", it presets the person filters from custom parameters and adjusts the status
 * and org defaults. A new-bill operation key is kept in the page cache so that the bill opened by
 * the following "new" operation receives it as "applytype". Terminate, unsubmit and batch delete
 * go through their form services in the before-operation, confirm and dialog-close callbacks, and
 * export downloads a cached file. The dismiss position column shows text read from the page cache
 * under each row's primary key; that cache is also the one passed to the data provider setup.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchDeleteFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchUnSubmitFormService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;
import kd.tdc.cadm.formplugin.web.formservice.appointedit.AppointEditorUtil;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 干部任免-任免业务单-列表
 */
public class NominateListPlugin extends HRCoreBaseBillList {
    private static final AppointBatchDeleteFormService deleteFormService =
            ServiceFactory.getService(AppointBatchDeleteFormService.class);

    private static final AppointBatchTerminateFormService terminateFormService =
            ServiceFactory.getService(AppointBatchTerminateFormService.class);

    private static final AppointBatchUnSubmitFormService unSubmitFormService =
            ServiceFactory.getService(AppointBatchUnSubmitFormService.class);

    private static final NominateApplicationService nominateApplicationService =
            ServiceFactory.getService(NominateApplicationService.class);

    private static final FormCommonService formCommonService = FormServiceFactory.getService(FormCommonService.class);

    private static final NominateCommonFormService nominateCommonFormService =
            FormServiceFactory.getService(NominateCommonFormService.class);


    /**
     * Operation key of the batch export of appointment documents.
     */
    private static final String EXPORT_APPOINT = "exportappoint";

    /**
     * Page cache key that holds the new-bill operation key between beforeDoOperation and
     * beforeShowBill.
     */
    private static final String ADD_BILL = "addBill";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object dataSource = customParams.get("dataSource");
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        // Person defaults apply to both sources; a null parameter leaves that filter as
        // configured, and a number such as 1001 becomes the text "1001".
        if ("departMsg".equals(dataSource) || "withdrawDepartMsg".equals(dataSource)) {
            Object personNumber = customParams.get("personNumber");
            Object personName = customParams.get("personName");
            // 设置快速过滤的默认值
            fastFilterColumns.forEach(item -> {
                String fieldName = item.getFieldName();
                if ("person.number".equals(fieldName) && personNumber != null) {
                    item.setDefaultValue(String.valueOf(personNumber));
                }
                if ("person.name".equals(fieldName) && personName != null) {
                    item.setDefaultValue(String.valueOf(personName));
                }
            });
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Coming from a departure message, the status filter defaults to in-appointment and the
        // org filter is cleared.
        if ("departMsg".equals(dataSource)) {
            commonFilterColumns.forEach(
                item -> {
                    String fieldName = item.getFieldName();
                    if ("appointstatus".equals(fieldName)) {
                        item.setDefaultValue(AppointStatusEnum.ING_APPOINT.getVal());
                    }
                    if ("org.name".equals(fieldName)) {
                        item.setDefaultValue(null);
                    }
                }
            );
        }
        // Coming from a withdraw message, both the status and org defaults are cleared, so no
        // status restriction is preset.
        if ("withdrawDepartMsg".equals(dataSource)) {
            commonFilterColumns.forEach(
                item -> {
                    String fieldName = item.getFieldName();
                    if ("appointstatus".equals(fieldName)) {
                        item.setDefaultValue(null);
                    }
                    if ("org.name".equals(fieldName)) {
                        item.setDefaultValue(null);
                    }
                }
            );
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Restricts the list to appointment bills.
        e.getQFilters().add(new QFilter("applykind", "=", ApplyKindEnum.APPOINT.getNumber()));
        e.setOrderBy("appointstatus asc,createtime desc");
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        formCommonService.beforeCreateListColumns(args, "person.number");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        // Passes the cached new-bill key ("tblnew" or "tblquicknew") to the bill being opened; the
        // value is null if no such operation has run on this page.
        e.getParameter().setCustomParam("applytype", pageCache.get(ADD_BILL));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IPageCache pageCache = (IPageCache) this.getView().getService(IPageCache.class);
        // The key is cached before the operation runs, so afterDoOperation and beforeShowBill can
        // both use it.
        if (HRStringUtils.equals(operateKey, "tblnew") || HRStringUtils.equals(operateKey, "tblquicknew")) {
            pageCache.put(ADD_BILL, operateKey);
        }

        if ("terminate".equals(operateKey)) {
            // The default reason is set before the terminate validator below runs. The three
            // validators are called for every operation, each with its own operation key.
            nominateApplicationService.setDefaultReasonByDepart(this);
        }

        // 免去操作件拦截器
        terminateFormService.callValidatorBeforeDoOperation(args, "terminate", this);

        // 撤回操作拦截器
        unSubmitFormService.callValidatorBeforeDoOperation(args, "unsubmit", this);

        // 批量删除操作拦截器
        deleteFormService.callValidatorBeforeDoOperation(args, "listdelete", this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        boolean newTbl = HRStringUtils.equals(operateKey, "tblnew") || HRStringUtils.equals(operateKey,
                "tblquicknew");

        // After a successful tblnew or tblquicknew, the "new" operation opens the bill form, which
        // triggers beforeShowBill.
        if (newTbl && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("new");
        }

        // 免去、撤回操作后刷新
        if (operateKey.equals("terminate") || operateKey.equals("unsubmit")) {
            // Terminate and unsubmit share the terminate service's refresh.
            terminateFormService.refreshAfterDoOperation(args, this);
        }

        // 批量输出任免文件按钮
        if (EXPORT_APPOINT.equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject[] nominateBills = getNominateBills();
            // With no rows selected the query returns nothing and no download starts.
            if (nominateBills.length > 0) {
                // 缓存文件并返回url交给前端管理
                String url = AppointEditorUtil.getCacheUrl("appoint", nominateBills);
                // 下载文件
                getView().download(url);
            }
        }

    }

    /**
     * 获取选择的任免申请数据
     *
     */
    private DynamicObject[] getNominateBills() {
        // Primary keys are parsed through their text into Long, so a non-numeric key raises
        // NumberFormatException.
        List<Long> pkIds = this.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        return nominateApplicationService
            .queryNominateBillsByIds("person,employee,billno,appointreason,aposition,dposition,appointstatus,nominatestatus,atenure", pkIds);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer on the "unsubmit" confirmation continues the unsubmit.
        if (callBackId.equals("unsubmit") && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data, as from a dialog closed without a result, ends every branch below.
        if (returnData == null) {
            return;
        }

        // "cadm_termination" handles terminate-all and "terminate" handles terminate-part; both
        // take the raw return data.
        if (actionId.equals("cadm_termination")) {
            // 免去全部的回调
            terminateFormService.doTerminateAllCloseCallBack(returnData, this);
        }

        if (actionId.equals("terminate")) {
            // 免去部分的回调
            terminateFormService.doTerminatePartCloseCallBack(returnData, this);
        }

        if (actionId.equals("unsubmit")) {
            // 撤回操作的回调
            unSubmitFormService.doOperationClosedCallBack(returnData, "unsubmit", this);
        }

        if (actionId.equals("listdelete")) {
            // 批量删除操作的回调
            deleteFormService.doOperationClosedCallBack(returnData, "listdelete", this);
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The page cache is handed to the provider setup; packageData later reads dismiss position
        // text from the same cache.
        nominateCommonFormService.setNominateAndDismissList(args, this.getView().getPageCache());
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        ColumnDesc source = (ColumnDesc) e.getSource();
        String fieldKey = source.getFieldKey();
        if ("dismissposition".equals(fieldKey)) {
            IPageCache pageCache = this.getView().getPageCache();
            // The row's primary key text is the cache key; a row with no entry gets a null display
            // value.
            String pkObj = e.getRowData().getPkValue().toString();
            String dismissPosition = pageCache.get(pkObj);
            e.setFormatValue(dismissPosition);
        }
    }
}
