/*
 * Drives batch withdrawal of appointment bills from a list once validation has run. When every
 * selected bill passes, it asks for confirmation and then opens a reason card. When some fail, it
 * opens a single confirm page holding counts, an Excel of every selected bill and a reason field.
 * Both dialogs close back under the unsubmit id, where the reason is packed into operation
 * variables and the operation is invoked. The Excel head and rows come from
 * AppointOpExcelExportService, with bills fetched by their selected primary keys.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * 任免业务单批量撤回：全部可撤回时先确认、再填写撤回原因；部分可撤回时弹出带原因与 Excel 的二次确认页；
 * 之后只对可撤回的单据执行撤回（原因以 withdrawreason 传给撤回操作）
 */
public class AppointBatchUnSubmitFormService extends BatchOpBaseFormService {
    /**
     * Shared static service, used only to load the selected bills for the Excel rows.
     */
    private static final NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);
    /**
     * Serves as both the confirm callback id and the close callback id of the reason dialogs.
     */
    private static final String UNSUBMIT = "unsubmit";

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        // The count shown is the number of selected list rows; for example, 4 selected rows give a
        // message for 4 bills.
        int size = ((IListView) formPlugin.getView()).getSelectedRows().size();
        formPlugin.getView().showConfirm(ResManager.loadKDString("确认撤回选中的{0}张单据？", "AppointBatchUnSubmitFormService_0",
                "tdc-cadm-formplugin", size), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(UNSUBMIT));
        return true;
    }

    /**
     * 确认撤回后填写撤回原因
     */
    @Override
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_unsubmitbrew");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The reason card closes under the same unsubmit id as the partial-failure confirm page.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, UNSUBMIT));
        formPlugin.getView().showForm(formShowParameter);
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize,
                                                      int failSize, AbstractFormPlugin formPlugin) {
        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "AppointBatchUnSubmitFormService_1",
                "tdc-cadm-formplugin", allRowsSize);
        String fitLbl = ResManager.loadKDString("条符合条件，可操作撤回", "AppointBatchUnSubmitFormService_2", "tdc-cadm-formplugin");
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "AppointBatchUnSubmitFormService_3", "tdc-cadm-formplugin");
        String excelName = ResManager.loadKDString("撤回操作确认数据", "AppointBatchUnSubmitFormService_4", "tdc-cadm-formplugin");
        String reasonName = ResManager.loadKDString("撤回原因", "AppointBatchUnSubmitFormService_5", "tdc-cadm-formplugin");
        String finalLbl = ResManager.loadKDString("撤回后，单据将退回暂存状态。确认继续操作请填写撤回原因：",
                "AppointBatchUnSubmitFormService_6", "tdc-cadm-formplugin");
        // Counts are passed as strings; for example, 10 selected with 3 failing shows 7 that can
        // be withdrawn and 3 to skip.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(allNumLbl, "" + (allRowsSize - failSize), fitLbl,
                "" + failSize, noFitLbl, excelName, createExcelExportData(operationResult, operate, formPlugin),
                createExcelHeadData(operate), reasonName, finalLbl);
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, UNSUBMIT));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchUnSubmitFormService_7", "tdc-cadm-formplugin"));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    /**
     * 撤回原因来自原因卡片（文本）或二次确认页（Map，须已确认）
     */
    @Override
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        // A return that is not a Map, such as the reason card's text, is used directly as the
        // reason.
        Object reason = returnData;
        if (returnData instanceof Map) {
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            // From the confirm page, nothing happens unless iscofirm is Boolean.TRUE; a missing
            // key or the string "true" also stops here.
            if (!Boolean.TRUE.equals(returnMap.get("iscofirm"))) {
                return;
            }
            reason = returnMap.get("details");
        }
        // Runs before the operation is invoked, so the operation works on the selection left after
        // removeFailRows.
        removeFailRows(formPlugin);
        OperateOption option = OperateOption.create();
        // A null reason becomes an empty string; any other value is sent through toString().
        option.setVariableValue("withdrawreason", reason == null ? "" : reason.toString());
        option.setVariableValue("isopcancel", "0");
        // Invokes whatever operation key the caller passed, not necessarily unsubmit.
        formPlugin.getView().invokeOperation(opKey, option);
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        return new AppointOpExcelExportService().createExcelHeadData(operate.getOperateKey(),
                ((IListView) operate.getView()).getBillFormId());
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                              AbstractFormPlugin formPlugin) {
        // Primary keys are parsed from their string form, so a non-numeric key throws
        // NumberFormatException.
        List<Long> pkIds = ((IListView) formPlugin.getView()).getSelectedRows().stream()
                .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // Loads exactly the fields the Excel rows read: person name and number, bill number, the
        // three proposed position fields with positiontype, the status, and the dismissed tenure.
        DynamicObject[] appointBills = nominateApplicationService.queryNominateBillsByIds(
                "person,billno,aposition,ajob,astandardposition,positiontype,appointstatus,dismisstenure", pkIds);
        return new AppointOpExcelExportService().createExcelExportData(operationResult, appointBills);
    }
}
