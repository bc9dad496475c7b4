/*
 * Handles batch printing of resumes from a list. callValidatorBeforeDoOperation rejects more than
 * 10 selected rows before the base validation runs. When only some rows fail, a confirmation page
 * lists every bill with a printable flag and the joined failure messages. Closing that page
 * reaches the list plugin as "listprintok". printPartCloseCallBack then removes the failed keys,
 * read from the page cache, from the selection and runs listprint again. The export rows come from
 * exportBills, which callers must set with setExportBills before the sheet is built.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.cadm.formplugin.web.resume.CadreResumeListPlugin;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchPrintFormService extends BatchOpBaseFormService {

    /**
     * createExcelExportData iterates this array directly, so it has to be set before a partial
     * failure is handled, or the loop gets null.
     */
    private DynamicObject[] exportBills;

    /**
     * The same keys are used for the sheet's head columns and its row maps, so the values line up
     * under the right headings.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * The limit matches the 10 printed in the error message, so changing one means changing the
     * other.
     */
    private static final int MAX_SELECT_ROWS = 10;

    //剔除校验失败的行后重新执行打印
    public void printPartCloseCallBack(CadreResumeListPlugin formPlugin) {
        // The page cache key failpkid must hold a Base64-serialized list of the failed primary
        // keys. Each key is wrapped in a ListSelectedRow and removed from the current selection,
        // so the repeated listprint covers only the rows that are left.
        IListView listView = (IListView) formPlugin.getView();
        String failPkIdString = listView.getPageCache().get("failpkid");
        List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
        List<ListSelectedRow> failRows = failPkIds.stream().map(failPkId -> new ListSelectedRow(failPkId)).collect(Collectors.toList());
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        selectedRows.removeAll(failRows);

        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        // The print operation is run again on the reduced selection, with the isopcancel variable
        // set to "0".
        listView.invokeOperation("listprint", option);
    }


    /**
     * The count is checked before any per-row validation. For example, 11 selected rows show the
     * error and cancel the operation without calling the base validator.
     */
    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs, String operateKey, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        int size = selectedRows.size();
        if (size > MAX_SELECT_ROWS) {
            listView.showErrorNotification(ResManager.loadKDString("操作失败。一次最多可打印10份履历。", "CadreResumeListPlugin_0", "tdc-cadm-formplugin", new Object[0]));
            beforeDoOperationEventArgs.setCancel(true);
            return;
        }
        super.callValidatorBeforeDoOperation(beforeDoOperationEventArgs,operateKey,formPlugin);
    }

    /**
     * Same flow as batch delete, but with print labels and the callback id listprintok; it always
     * returns true after opening the page.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin){
        IListView listView = (IListView)formPlugin.getView();

        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "AppointBatchPrintFormService_0", "tdc-cadm-formplugin",
                new Object[]{allRowsSize});
        // For example, 8 selected rows with 3 incomplete ones show "5" as printable and "3" as
        // ignored.
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条可直接打印", "AppointBatchPrintFormService_1", "tdc-cadm-formplugin",
                new Object[0]);
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条信息不完整，将为您忽略", "AppointBatchPrintFormService_2", "tdc-cadm-formplugin",
                new Object[0]);
        String excelName = ResManager.loadKDString("打印操作确认数据", "AppointBatchPrintFormService_3", "tdc-cadm-formplugin",
                new Object[0]);
        String finalLbl = ResManager.loadKDString("继续打印？", "AppointBatchPrintFormService_4", "tdc-cadm-formplugin",
                new Object[0]);

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String ,Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin,"listprintok"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchPrintFormService_5", "tdc-cadm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // Seven fixed columns, independent of the operation, whose keys match those written in
        // createExcelExportData.
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AppointBatchPrintFormService_6", "tdc-cadm-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AppointBatchPrintFormService_7", "tdc-cadm-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("gender", ResManager.loadKDString("性别", "AppointBatchPrintFormService_8", "tdc-cadm-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("workunit", ResManager.loadKDString("单位", "AppointBatchPrintFormService_10", "tdc-cadm-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("position", ResManager.loadKDString("职务", "AppointBatchPrintFormService_11", "tdc-cadm-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可以打印","AppointBatchPrintFormService_14", "tdc-cadm-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可打印的原因","AppointBatchPrintFormService_15", "tdc-cadm-formplugin", new Object[0])));


        return headDataList;
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        //构建校验失败的相关信息，便于后续根据pk信息去获取
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Builds a map from each primary key, parsed through toString to Long, to its messages.
        // Several messages for the same key are joined with line separators, so two errors on bill
        // 1001 become one two-line reason.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));


        List<Map<String, Object>> exportData = new ArrayList<>(10);

        //业务对象的数据
        DynamicObject[] actBills = getExportBills();
        // One sheet row is written for every export bill, whether it passed or failed.
        for (DynamicObject actBill : actBills) {
            long billId = actBill.getLong("id");

            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("name", actBill.getString("person.name"));
            excelRowData.put("number", actBill.getString("person.number"));
            excelRowData.put("gender", actBill.getString("gender.name"));
            excelRowData.put("workunit", actBill.getString("workunit"));
            excelRowData.put("position", actBill.getString("position"));

            // A bill with no message is marked 是 and has an empty reason; any message marks it 否
            // and puts the joined text in the reason column.
            String errorMessage = errorInfo.get(billId);
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ?
                    ResManager.loadKDString("是", "AppointBatchPrintFormService_16", "tdc-cadm-formplugin", new Object[0]) :
                    ResManager.loadKDString("否", "AppointBatchPrintFormService_17", "tdc-cadm-formplugin", new Object[0]));

            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);

            exportData.add(excelRowData);
        }
        return exportData;
    }

    public DynamicObject[] getExportBills() {
        return exportBills;
    }

    public void setExportBills(DynamicObject[] exportBills) {
        this.exportBills = exportBills;
    }


}
