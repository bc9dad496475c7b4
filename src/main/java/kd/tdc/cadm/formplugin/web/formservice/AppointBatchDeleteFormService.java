/*
 * Handles batch delete of nominate bills from a list when validation rejects only some of the
 * selected rows. It builds a confirmation page showing the count of passing and failing rows, plus
 * an exportable sheet. The column headings come from AppointOpExcelExportService, keyed by
 * operation and bill form id. The sheet rows come from re-querying the selected bills through
 * NominateApplicationService. Closing the page reaches the list plugin under the callback id
 * "listdelete".
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.NominateApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.batchopbase.BatchOpBaseFormService;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

public class AppointBatchDeleteFormService extends BatchOpBaseFormService {

    /**
     * One shared service instance, used only to reload the selected bills for the export sheet.
     */
    private final static NominateApplicationService nominateApplicationService = ServiceFactory.getService(NominateApplicationService.class);


    /**
     * Fills in the labels, head and data, opens the confirmation page on the list view, and always
     * returns true.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView)formPlugin.getView();

        String allNumLbl = ResManager.loadKDString("共选择{0}条数据，其中：", "AppointBatchDeleteFormService_0", "tdc-cadm-formplugin",
                new Object[]{allRowsSize});
        // The counts become strings by concatenation; for example, 5 selected rows with 2 failures
        // give "3" and "2".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("条符合条件，可操作删除", "AppointBatchDeleteFormService_1", "tdc-cadm-formplugin",
                new Object[0]);
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("条不符合条件，将为你跳过", "AppointBatchDeleteFormService_2", "tdc-cadm-formplugin",
                new Object[0]);
        String excelName = ResManager.loadKDString("删除操作确认数据", "AppointBatchDeleteFormService_3", "tdc-cadm-formplugin",
                new Object[0]);
        String finalLbl = ResManager.loadKDString("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", "AppointBatchDeleteFormService_4", "tdc-cadm-formplugin",
                new Object[0]);

        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String ,Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The list plugin receives the page's close event under the action id listdelete.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin,"listdelete"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchDeleteFormService_5", "tdc-cadm-formplugin", new Object[0]));
        listView.showForm(confirmPage);
        return true;
    }

    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        String opKey = operate.getOperateKey();
        IListView listView = (IListView)operate.getView();
        String formId = listView.getBillFormId();
        return new AppointOpExcelExportService().createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {

        // Primary keys of all selected rows, passing and failing, are converted through toString
        // to Long. The bills are then queried with only the listed fields that the export service
        // reads.
        IListView listView = (IListView) formPlugin.getView();

        //获取主键集合
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        //查询提名单信息
        DynamicObject[] appointBills =
                nominateApplicationService.queryNominateBillsByIds(
                        "person,employee,billno,aposition,dposition,appointstatus,nominatestatus,ajob,djob,dstandardposition,astandardposition,dismisstenure"
                        , pkIds);
        // Pairing the operation result with the bills lets the export service mark which rows
        // failed.
        return new AppointOpExcelExportService().createExcelExportData(operationResult,appointBills);
    }
}
