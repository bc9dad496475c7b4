/*
 * Drives termination of appointment bills, both from a single bill page and from a list view. On a
 * bill page, a terminate attempt with no isopcancel value is cancelled and pre-run on the one bill
 * with isopcancel 1. If no errors come back the cadm_termination dialog opens; otherwise the
 * errors are shown. In the list, an all-pass result opens the same dialog, while a partial result
 * opens a confirmation page whose sheet comes from AppointOpExcelExportService; for nominate bills
 * it may also carry a customReason. Both close callbacks re-invoke terminate with the reason in
 * terminationidea and isopcancel set to 0, which keeps the single-bill pre-check from running
 * again.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchTerminateFormService extends BatchOpBaseFormService {
    private static final Log logger = LogFactory.getLog(AppointBatchTerminateFormService.class);
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    /**
     * Page-cache key for the Base64-serialized primary keys of failing rows, read when the partial
     * confirmation page closes.
     */
    private static final String CACHE_FAILPKID = "failpkid";

    /**
     * 终止任免校验(单个)操作校验
     *
     * @param args       校验对应的事件参数
     * @param formPlugin 列表插件
     */
    public void callSingleBillTerminateValidatorBeforeDoOp(BeforeDoOperationEventArgs args,
                                                           AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        // Defaults to null, so only an attempt with no option set enters the branch. The
        // re-invocations below set 0 and pass straight through.
        String isOpCancel = option.getVariableValue("isopcancel", null);
        if (HRStringUtils.isEmpty(isOpCancel)) {
            // 以 isopcancel=1 预执行当前操作，根据其校验结果进行二次流程控制

            // 获取视图
            IFormView view = formPlugin.getView();
            // 阻止当前执行原有的终止操作
            args.setCancel(true);

            // 预执行校验，校验通过的单据继续执行打开终止选项的逻辑
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("isopcancel", "1");
            // The cast requires the view to have been opened as a bill page; its pkId is the only
            // bill checked.
            BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
            String formId = billShowParameter.getFormId();

            Object pkId = billShowParameter.getPkId();
            // Runs the same operation key on this one bill through the operation service with
            // isopcancel 1, and inspects the errors returned instead of letting the cancelled form
            // operation proceed.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(operate.getOperateKey(),
                    formId,
                    new Object[]{pkId},
                    operateOption);
            // distinct drops repeated keys when one bill reports several messages, so failSize
            // counts bills, not messages.
            List<Object> failPkId = preOpResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue).distinct()
                    .collect(Collectors.toList());
            int failSize = failPkId.size();
            if (failSize == 0) {
                // 不存在失败的单据，走终止流程
                showTerminateForm(formPlugin);
            } else {
                // 存在失败的单据，原样返回操作信息
                view.showOperationResult(preOpResult);
            }

        }
    }

    /**
     * Handles the dialog opened on the all-pass path. It reads the reason from terminatereason,
     * whereas the partial path reads details.
     */
    public void doTerminateAllCloseCallBack(Object returnData, AbstractFormPlugin formPlugin) {
        // 获取终止原因
        Map<String, Object> terminateReasonMap = (Map<String, Object>) returnData;
        String reason = (String) terminateReasonMap.get("terminatereason");
        // 将原因从窗口传递到界面
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminationidea", reason);
        option.setVariableValue("isopcancel", "0");
        // 继续执行单据终止
        formPlugin.getView().invokeOperation("terminate", option);
    }

    public void doTerminatePartCloseCallBack(Object returnData, AbstractFormPlugin formPlugin) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        IListView listView = (IListView) formPlugin.getView();
        // A null or empty return map ends the callback with nothing terminated.
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        // iscofirm is unboxed directly, so the page must return it as a Boolean whenever the map
        // is non-empty.
        if (!(boolean) result.get("iscofirm")) {
            // 未确认，不执行终止的逻辑
            return;
        }
        // 决定继续终止
        // 获取失败的id
        String failPkIdString = listView.getPageCache().get(CACHE_FAILPKID);
        List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
        List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
        // 将失败的单据从实际勾选行中删除
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // With the cached failing keys removed, only rows that passed stay selected when terminate
        // is invoked again below.
        selectedRows.removeAll(failRows);
        // 将终止原因从窗口传递到界面
        String reason = (String) result.get("details");

        // 继续执行单据终止
        OperateOption option = OperateOption.create();
        option.setVariableValue("terminationidea", reason);
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation("terminate", option);
    }

    /**
     * Opens the same dialog as the single-bill path; terminate runs later, from
     * doTerminateAllCloseCallBack.
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        // 一条都没有失败，走终止选项逻辑
        showTerminateForm(formPlugin);
        return true;
    }

    private void showTerminateForm(AbstractFormPlugin formPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_termination");
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "cadm_termination"));

        // Passes the current view's custom parameter map to the dialog, so it receives whatever
        // the opening page was given.
        Map<String, Object> customParams = formPlugin.getView().getFormShowParameter().getCustomParams();
        showParameter.setCustomParams(customParams);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // 存在校验失败的单据，走 Excel 模板二次确认逻辑
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：",
                "AppointBatchTerminateFormService_0", "tdc-cadm-formplugin", allRowsSize);
        // For example, 10 selected rows with 3 failures produce "7" operable here and "3" skipped
        // below.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作终止任免",
                "AppointBatchTerminateFormService_1", "tdc-cadm-formplugin");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过",
                "AppointBatchTerminateFormService_2", "tdc-cadm-formplugin");
        // 确认提示的文案
        String excelName = ResManager.loadKDString("终止任免操作确认数据",
                "AppointBatchTerminateFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("终止原因",
                "AppointBatchTerminateFormService_4", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("终止任免后，所选人员的任免流程将全部终止，不可撤销。确认继续操作请填写终止原因：",
                "AppointBatchTerminateFormService_5", "tdc-cadm-formplugin");
        // 构造 Excel 表头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 构造 Excel 导出数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl,
                noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, reasonName, finalLbl);
        // The key terminate identifies this page on close, distinct from the cadm_termination key
        // used by the dialog.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "terminate"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认",
                "AppointBatchTerminateFormService_6", "tdc-cadm-formplugin"));
        // 增加终止原因指定人参数
        setTerminationReasonParam(operationResult, formPlugin, confirmPage);
        // 弹出二次确认框
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * 增加终止原因指定人参数
     */
    private void setTerminationReasonParam(OperationResult operationResult, AbstractFormPlugin formPlugin,
                                           FormShowParameter confirmPage) {
        // Works out the bills that passed as all bill ids in the result minus the failing ids,
        // looks up their persons, and asks the form service for a reason text. For example, bill
        // ids 1, 2 and 3 with a failure on 2 leave 1 and 3, whose person ids are passed on. Any
        // exception is logged and swallowed, so the page still opens, just without the parameter.
        try {
            IListView listView = (IListView) formPlugin.getView();
            String billFormId = listView.getBillFormId();
            // Only the cadm_nominatebill list gets this parameter. Failing keys are cast to Long,
            // while result keys are parsed from their string form, so both sets hold Long values
            // for the difference.
            if ("cadm_nominatebill".equals(billFormId)) {
                // 获取失败的id
                Set<Long> failPkId = operationResult.getAllErrorOrValidateInfo().stream()
                        .map(p -> (Long) p.getPkValue())
                        .collect(Collectors.toSet());
                // 所有的id
                Set<Long> allPkId = operationResult.getBillNos().keySet().stream()
                        .map(p -> Long.parseLong(String.valueOf(p)))
                        .collect(Collectors.toSet());
                // 取差集
                allPkId.removeAll(failPkId);
                // If every bill failed or no ids came back, no query runs and no parameter is set.
                if (!CollectionUtils.isEmpty(allPkId)) {
                    // 查询出单据
                    DynamicObject[] nominateBills = nominateApplicationService.queryNominateBillsByIds(
                            "id,person", allPkId.stream().collect(Collectors.toList()));
                    // person_id holds the id of the person reference loaded through the id,person
                    // selection.
                    List<Long> personIdList = Arrays.stream(nominateBills)
                            .map(p -> p.getLong("person_id")).collect(Collectors.toList());
                    // 获取终止原因指定人
                    String reason = cadmFormService.setTerminationReasonParam(formPlugin, personIdList);
                    // A null or empty reason leaves customReason unset.
                    if (HRStringUtils.isNotEmpty(reason)) {
                        confirmPage.setCustomParam("customReason", reason);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * The header columns come from AppointOpExcelExportService, keyed by operation key and bill
     * form id, so they stay consistent with the rows it builds.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        String opKey = operate.getOperateKey();
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        return new AppointOpExcelExportService().createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        // 向导出 Excel 数据集追加数据
        // 有数据的单据（成功失败均有）
        IListView listView = (IListView) formPlugin.getView();
        // Loads every selected bill, passing and failing, with the fields the sheet needs, rather
        // than using a preset array as the reject service does. Building the rows and matching the
        // errors are left to AppointOpExcelExportService.
        List<Long> pkIds = listView.getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        DynamicObject[] appointBills = nominateApplicationService.queryNominateBillsByIds("person,employee,billno,aposition,dposition,ajob,djob,dstandardposition,astandardposition,appointstatus,nominatestatus,dismisstenure",pkIds );
        // 构造错误信息字段
        return new AppointOpExcelExportService().createExcelExportData(operationResult, appointBills);
    }
}
