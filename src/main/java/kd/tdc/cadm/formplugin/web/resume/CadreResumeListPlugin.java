/*
 * Drives the cadre resume list and its batch print. Columns go through the shared list column
 * filter, and rows are sorted by post status and person number. The print operation is cancelled
 * when more than ten rows are selected; otherwise the selected bills are queried and passed to the
 * batch print service before its validator runs. After a successful print, the resume print form
 * opens with the selected ids, and its close callback previews the returned file in a new main
 * tab.
 */
package kd.tdc.cadm.formplugin.web.resume;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.bussiness.application.service.CadreResumeApplicationService;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchPrintFormService;
import kd.tdc.cadm.formplugin.web.formservice.CadreResumeCommonService;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

/**
 * 干部履历列表插件
 */
public class CadreResumeListPlugin extends HRCoreBaseBillList {

    private static final FormCommonService FORM_COMMON_SERVICE = FormServiceFactory.getService(FormCommonService.class);
    private static final CadreResumeCommonService CADRE_RESUME_COMMON_SERVICE = ServiceFactory.getService(CadreResumeCommonService.class);
    private static final CadreResumeApplicationService CADRE_RESUME_APPLICATION_SERVICE = ServiceFactory.getService(CadreResumeApplicationService.class);
    private static final AppointBatchPrintFormService APPOINT_BATCH_PRINT_FORM_SERVICE = ServiceFactory.getService(AppointBatchPrintFormService.class);
    private static final PrintFormService PRINT_FORM_SERVICE = ServiceFactory.getService(PrintFormService.class);
    private static final String PRINT = "listprint";
    /**
     * The error message below states the number 10 in its text, so changing this limit also needs
     * the message changed.
     */
    private static final int MAX_SELECT_ROWS = 10;

    /**
     * 列表序时字典人员过滤
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Delegates column setup to the common service, naming person.number as the person field
        // it works on.
        FORM_COMMON_SERVICE.beforeCreateListColumns(args,"person.number");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Replaces the sort order with post status ascending, then person number ascending.
        setFilterEvent.setOrderBy("poststatus asc,person.number asc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (PRINT.equals(operateKey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            int size = selectedRows.size();
            // More than ten selected rows cancels the print, with one error message.
            if (size>MAX_SELECT_ROWS) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("操作失败。一次最多可打印10份履历。", "CadreResumeListPlugin_0",
                                "tdc-cadm-formplugin"));
                args.setCancel(true);
                return;
            }
            // The bills must be handed over before the validator call, which runs for the same
            // listprint key on this plugin.
            APPOINT_BATCH_PRINT_FORM_SERVICE.setExportBills(queryBills());
            APPOINT_BATCH_PRINT_FORM_SERVICE.callValidatorBeforeDoOperation(args, PRINT, this);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (PRINT.equals(operateKey)) {
            // Only a successful operation opens the print form; a failed or cancelled one does
            // nothing here.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // The ids come from the selection at this moment, in the collection's order.
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                List<Object> pkIdList = Lists.newArrayList(primaryKeyValues);
                showForm(pkIdList);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A close without return data ends here for both action ids.
        if (null == returnData) {
            return;
        }
        if (PRINT.equals(actionId)) {
            // The returned data is turned into a string and previewed in a new main tab page.
            PRINT_FORM_SERVICE.previewFile(getView(), returnData.toString(), ShowType.MainNewTabPage);
        }
        // The listprintok callback is handed to the batch print service together with this plugin.
        if ("listprintok".equals(actionId)) {
            APPOINT_BATCH_PRINT_FORM_SERVICE.printPartCloseCallBack(this);
        }
    }

    private void showForm(List<Object> pkIdList) {
        //干部履历打印表单IDENTIFIER
        FormShowParameter formShowParameter = CADRE_RESUME_COMMON_SERVICE.showForm("cadm_resumeprint");

        Map<String, Object> paramMap = Maps.newHashMap();
        // The print form receives the selected primary keys as a list under the custom parameter
        // key id.
        paramMap.put("id", pkIdList);
        formShowParameter.setCustomParams(paramMap);
        // The callback carries the listprint action id, which routes the form's close to the
        // preview branch of closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PRINT));
        this.getView().showForm(formShowParameter);
    }

    private DynamicObject[] queryBills() {
        // Primary keys of the current selection, in selection order, limit the query to those
        // bills.
        List<Object> pkIds = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toList());
        // Loads only the listed fields, covering person name and number, gender, age, position and
        // work unit.
        return CADRE_RESUME_APPLICATION_SERVICE.queryBills(
                "id,employee.person.name,person.number,person.name,employee.person.number," +
                        "gender.name,age,position,workunit"
                , pkIds);
    }

}
