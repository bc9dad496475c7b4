/*
 * Runs batch revocation of brew motion bills from a list view. After validation, either a
 * reason-entry modal opens directly or, when some rows failed, a confirmation page shows the
 * counts, an exported sheet and a reason field. Both forms register the same "revocation" close
 * callback on the plugin. That callback reads the reason, drops the failed rows from the selection
 * using a key list cached under "failpkid", and then invokes the "revocation" operation with the
 * reason passed as an option variable.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.BrewBillApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 酝酿动议单-批量撤销操作自定义处理类
 *
 */
public class BrewBatchUnSubmitFormService extends BatchOpBaseFormService {

    /**
     * Shared by every instance; it is used only to load the selected bills that feed the exported
     * sheet.
     */
    private static final BrewBillApplicationService brewBillApplicationService = ServiceFactory.getService(BrewBillApplicationService.class);

    /**
     * When every selected row passes validation, no confirmation page is shown: the reason modal
     * opens at once, and the method returns true.
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        showRevocationForm(formPlugin);
        return true;
    }

    /**
     * When some rows fail, the confirmation page reports how many rows can be revoked and how many
     * are skipped, offers the rows as an exported sheet, and asks for a revocation reason.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "BrewBatchUnSubmitFormService_0", "tdc-cadm-formplugin", allRowsSize);
        // Number of revocable rows as text; for example, 10 selected rows with 3 failures gives
        // "7".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作撤销", "BrewBatchUnSubmitFormService_1", "tdc-cadm-formplugin");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "BrewBatchUnSubmitFormService_2", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤销操作确认数据", "BrewBatchUnSubmitFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("撤销原因", "BrewBatchUnSubmitFormService_4", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("撤销成功后，酝酿动议单将回退至酝酿中状态，确定请填写以下信息：", "BrewBatchUnSubmitFormService_5", "tdc-cadm-formplugin");
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // The sheet's heads and rows come from createExcelHeadData and createExcelExportData
        // below, and both are built by BrewOpExcelExportService.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
                excelName, exportDataList, headDataList, reasonName, finalLbl);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "revocation"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "BrewBatchUnSubmitFormService_6", "tdc-cadm-formplugin"));
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * The reason arrives in one of two shapes: a plain string, or a map whose "iscofirm" flag must
     * be true and whose "details" entry holds the reason, which becomes empty when absent. A false
     * flag returns without running anything.
     */
    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        String revokeReason = "";
        if (returnData instanceof String) {
            revokeReason = returnData.toString();
        } else {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            if (!(Boolean) returnMap.get("iscofirm")) {
                return;
            }
            revokeReason = HRObjectUtils.isEmpty(returnMap.get("details")) ? "" : returnMap.get("details").toString();
        }

        IListView listView = (IListView) formPlugin.getView();
        // 过滤选中的不满足条件的行
        String failPkIdString = listView.getPageCache().get("failpkid");
        // Rows whose keys are cached under "failpkid" are removed from the selection, so the
        // operation acts only on rows that passed. The cache entry is then removed so it cannot
        // filter a later run.
        if (!HRStringUtils.isEmpty(failPkIdString)) {
            List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
            List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            selectedRows.removeAll(failRows);
            listView.getPageCache().remove("failpkid");
        }
        OperateOption option = OperateOption.create();
        // The reason and the "isopcancel" flag travel to the revocation operation as option
        // variables.
        option.setVariableValue("withdrawreason", revokeReason);
        option.setVariableValue("isopcancel", "0");
        // The operation runs on the list's selection as pruned above.
        listView.invokeOperation("revocation", option);
    }

    /**
     * This confirmation path opens the same reason modal as the all-success path.
     */
    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
        showRevocationForm(formPlugin);
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelHeadData(operate.getOperateKey());
    }

    /**
     * Selected primary keys are converted to Long through their string form. The bills are loaded
     * with the fields the export needs, and the export service combines them with the operation
     * result to build the sheet rows.
     */
    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // 选中数据获取
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObject[] brewBills = brewBillApplicationService.getBrewBillByIds("id,billno,brewstatus,brewposition,withdrawreason,positiontype,brewjob,brewstandardposition", pkIds);
        // 失败行数据获取
        BrewOpExcelExportService excelExportService = new BrewOpExcelExportService();
        return excelExportService.createExcelExportData(operationResult, brewBills);
    }

    /**
     * The modal "cadm_unsubmitbrew" uses the same "revocation" callback key as the confirmation
     * page, so both return through one handler.
     */
    private void showRevocationForm(AbstractFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_unsubmitbrew");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "revocation"));
        formPlugin.getView().showForm(formShowParameter);
    }

}
