/*
 * Drives batch rejection of appointment bills from a list view along two paths. When validation
 * finds no failing rows, a modal cadm_reject dialog opens with callback key reject_all. Its
 * handler, rejectAllCloseCallBack, re-invokes reject with the entered reason. When some rows fail,
 * a confirmation page with an exportable sheet opens under callback key reject_part. Its handler,
 * rejectPartCloseCallBack, first removes from the selection the rows whose keys were cached under
 * failpkid, then re-invokes reject. The column keys from createExcelHeadData must match the map
 * keys that createExcelExportData fills from the bills supplied through setExportBills.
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.domain.nominate.enums.AppointStatusEnum;
import kd.tdc.cadm.bussiness.formservice.CadmFormService;
import kd.tdc.cadm.common.enums.PositionTypeEnum;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchRejectFormService extends BatchOpBaseFormService {
    /**
     * Column keys for the operable flag and the refusal reason, shared by the header list and
     * every exported row so the two line up.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";
    /**
     * Static and shared across instances; supplies the caption of the activity-status column and
     * each bill's status name.
     */
    private static final CadmFormService cadmFormService = ServiceFactory.getService(CadmFormService.class);
    /**
     * Bills listed in the export sheet. createExcelExportData iterates them directly, and the
     * some-fail path calls it, so they must be set through setExportBills before that path runs.
     */
    private DynamicObject[] exportBills;

    /**
     * Opens only the reason dialog; the reject itself runs later, from rejectAllCloseCallBack,
     * once the dialog returns.
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {

        // 一条都没有失败，走驳回选项逻辑
        showRejectWindowForm(formPlugin);
        return true;
    }

    private void showRejectWindowForm(AbstractFormPlugin formPlugin) {
        IFormView view = formPlugin.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_reject");
        // The key reject_all identifies this dialog when it closes, as opposed to the reject_part
        // key used by the confirmation page below.
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "reject_all"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * Reads the reason from the details entry of the dialog's return data and passes it as
     * textedittitle. Unlike rejectPartCloseCallBack, it re-invokes reject without changing the
     * list selection.
     */
    public void rejectAllCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        String reason = (String) returnData.get("details");
        option.setVariableValue("textedittitle", reason);
        // isopcancel is set to 0, the same value the terminate service uses when re-invoking its
        // own operation; there, an empty value restarts the pre-check.
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation("reject", option);
    }

    /**
     * Handles the close of the partial confirmation page and reruns reject only for the rows that
     * remain after the cached keys are removed.
     */
    public void rejectPartCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // 获取失败的id
        String failPkIdString = listView.getPageCache().get("failpkid");
        // The cached value is a Base64-serialized list of primary keys. Each key is wrapped in a
        // ListSelectedRow so it can be matched against the current selection.
        List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
        List<ListSelectedRow> failRows = failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList());
        // 将失败的单据从实际勾选行中删除
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Narrows the selection before reject is invoked again. For example, of 10 selected rows
        // with 3 cached keys, 7 remain.
        selectedRows.removeAll(failRows);
        // 将原因从窗口传递到界面, 此处携带原因直接退回到上一步处理人，无需终止
        String reason = (String) returnData.get("details");
        // 继续执行单据驳回
        OperateOption option = OperateOption.create();
        option.setVariableValue("textedittitle", reason);
        option.setVariableValue("isopcancel", "0");
        listView.invokeOperation("reject", option);
    }

    /**
     * Builds the confirmation page shown when only part of the selection passed. Its sheet lists
     * both passing and failing bills, each with a reason column.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：",
                "AppointBatchRejectFormService_0", "tdc-cadm-formplugin", allRowsSize);
        // Count of passing rows as text. For example, allRowsSize 10 and failSize 3 give "7" here
        // and "3" for noFitNumLbl.
        String fitNumLbl = "" + (allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作驳回",
                "AppointBatchRejectFormService_1", "tdc-cadm-formplugin");
        String noFitNumLbl = "" + failSize;
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过",
                "AppointBatchRejectFormService_2", "tdc-cadm-formplugin");
        // 确认提示的文案
        String excelName = ResManager.loadKDString("驳回操作确认数据",
                "AppointBatchRejectFormService_3", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("驳回原因",
                "AppointBatchRejectFormService_4", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("流程将被驳回至上一活动环节处理人，且对应单据在当前活动环节将被隐藏，确定请填写以下信息：",
                "AppointBatchRejectFormService_5", "tdc-cadm-formplugin");
        // 构造 Excel 表头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 构造 Excel 导出数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // ConfirmPageUtil combines these labels with the sheet rows and headers into one page. The
        // reason entered there comes back under details, which rejectPartCloseCallBack reads.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, fitNumLbl, fitLbl,
                noFitNumLbl, noFitLbl, excelName, exportDataList, headDataList, reasonName, finalLbl);
        // reject_part routes the close of this page to the partial path rather than to reject_all.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "reject_part"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认",
                "AppointBatchRejectFormService_6", "tdc-cadm-formplugin"));
        // 弹出二次确认框
        listView.showForm(confirmPage);
        return true;
    }

    /**
     * Declares the sheet columns in display order. Each key is the map key that
     * createExcelExportData writes, not always the bill field it reads; for example, name is
     * filled from person.name.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("billno",
                ResManager.loadKDString("单据编号",
                        "AppointBatchRejectFormService_7", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("name",
                ResManager.loadKDString("姓名",
                        "AppointBatchRejectFormService_8", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("number",
                ResManager.loadKDString("工号",
                        "AppointBatchRejectFormService_9", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.aposition.name",
                ResManager.loadKDString("拟任岗位",
                        "AppointBatchRejectFormService_10", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.ajob.name",
                ResManager.loadKDString("拟任职位",
                        "AppointBatchRejectFormService_17", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.astandardposition.name",
                ResManager.loadKDString("拟任标准岗位",
                        "AppointBatchRejectFormService_18", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.dposition.name",
                ResManager.loadKDString("拟免任岗",
                        "AppointBatchRejectFormService_11", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject("nominatebill.appointstatus",
                ResManager.loadKDString("任免状态",
                        "AppointBatchRejectFormService_12", "tdc-cadm-formplugin")));
        // The activity-status caption depends on the list's bill form id, so it is looked up
        // rather than fixed.
        headDataList.add(new HRExportHeadObject("actstatus", cadmFormService.getActBillStatusDesc(formId)));
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
                ResManager.loadKDString("是否可驳回",
                        "AppointBatchRejectFormService_13", "tdc-cadm-formplugin")));
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                ResManager.loadKDString("不可驳回的原因",
                        "AppointBatchRejectFormService_14", "tdc-cadm-formplugin")));
        return headDataList;
    }

    /**
     * Produces one row per bill from getExportBills. A bill counts as operable when the operation
     * result holds no message for its id.
     */
    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        // 组织任免被拒绝记录提示信息
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Keys are normalised to Long through toString so they match actBill.getLong("id") below.
        // Several messages for one bill are joined with line separators instead of failing on the
        // duplicate key; for example, messages A and B for bill 5 become A, a line break, then B.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(
                opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        // 向导出 Excel 数据集追加数据
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // 获取待导出的单据
        DynamicObject[] actBills = getExportBills();
        // The sheet has exactly as many rows as the array set through setExportBills, whether each
        // bill passed or failed.
        for (DynamicObject actBill : actBills) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("billno", actBill.get("billno"));
            excelRowData.put("name", actBill.getString("person.name"));
            excelRowData.put("number", actBill.getString("person.number"));
            excelRowData.put("nominatebill.aposition.name", actBill.getString("nominatebill.aposition.name"));
            excelRowData.put("nominatebill.ajob.name", actBill.getString("nominatebill.ajob.name"));
            excelRowData.put("nominatebill.astandardposition.name", actBill.getString("nominatebill.astandardposition.name"));
            // The removed-post column takes its value from the position, job or standard-position
            // field according to the position type. For any other type, no entry is written for
            // that column.
            String positionType = actBill.getString("nominatebill.positiontype");
            if (PositionTypeEnum.POSITION.getNumber().equals(positionType)) {
                excelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.dposition.name"));
            }else if(PositionTypeEnum.JOB.getNumber().equals(positionType)){
                excelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.djob.name"));
            }else if(PositionTypeEnum.STANDER_POSITION.getNumber().equals(positionType)){
                excelRowData.put("nominatebill.dposition.name", actBill.getString("nominatebill.dstandardposition.name"));
            }
            String appointStatus = actBill.getString("nominatebill.appointstatus");
            excelRowData.put("nominatebill.appointstatus", AppointStatusEnum.getEnumByVal(appointStatus).getName());
            // The status text comes from the shared form service for each bill, not from a field
            // read here.
            excelRowData.put("actstatus", cadmFormService.getStatusName(actBill));
            long billId = actBill.getLong("id");
            // A null or empty message marks the bill as operable with an empty reason. Otherwise
            // the row is marked not operable and carries the joined messages.
            String errorMessage = errorInfo.get(billId);
            excelRowData.put(EXCEL_IS_OPERABLE,
                    HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是",
                            "AppointBatchRejectFormService_15", "tdc-cadm-formplugin") : ResManager.loadKDString("否",
                            "AppointBatchRejectFormService_16", "tdc-cadm-formplugin"));
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }

    public DynamicObject[] getExportBills(){
        return exportBills;
    }

    /**
     * Stores the array as given; it must be called with the bills to list before the confirmation
     * sheet is built.
     */
    public void setExportBills(DynamicObject[] exportBills){
        this.exportBills = exportBills;
    }
}
