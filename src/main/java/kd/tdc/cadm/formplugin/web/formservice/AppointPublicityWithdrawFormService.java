/*
 * Handles the withdraw operation for publicity bills, both from a list and from a single bill. In
 * a list, the first run of the operation adds to the selection the primary key of each bill from
 * the inherited getExportBills that is not already selected, then hands over to the parent class's
 * validation. On a single bill, the first withdraw is cancelled and run once through the operation
 * service with the isopcancel variable set. The withdraw window opens only when that run returns
 * no errors or validation messages; otherwise its result is shown. isFirstRun ties both paths
 * together: an operation whose option already carries isopcancel is not treated as a first run, so
 * it passes through unchanged.
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description:公示撤回：整批公示一起撤回，列表撤回前把选中行扩展为导出单据（所选单据的整个公示批次）；
 * 单据页撤回先预校验当前单据，通过后填写撤回原因（withdraw_all）
 */
public class AppointPublicityWithdrawFormService extends AppointBatchWithdrawFormService {

    @Override
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin formPlugin) {
        if (isFirstRun(args, operateKey)) {
            ListSelectedRowCollection selectedRows = ((IListView) formPlugin.getView()).getSelectedRows();
            // The view is cast to IListView, so this path expects to be called from a list; the
            // added rows let the parent validation see every bill returned by getExportBills.
            Arrays.stream(getExportBills()).map(bill -> new ListSelectedRow(bill.getPkValue()))
                    .filter(row -> !selectedRows.contains(row)).forEach(selectedRows::add);
        }
        // The parent validation runs on every call, not only on the first run.
        super.callValidatorBeforeDoOperation(args, operateKey, formPlugin);
    }

    public void beforeWithdrawOperationWithSingle(BeforeDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        if (!isFirstRun(args, "withdraw")) {
            return;
        }
        // The form's own withdraw is cancelled here, and only the service run below executes in
        // this pass.
        args.setCancel(true);
        IFormView view = formPlugin.getView();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        OperationResult result = OperationServiceHelper.executeOperate("withdraw", view.getEntityId(),
                new Object[]{view.getModel().getDataEntity().getPkValue()}, option);
        if (result.getAllErrorOrValidateInfo().isEmpty()) {
            showWithdrawWindowForm(formPlugin);
        } else {
            view.showOperationResult(result);
        }
    }

    private static boolean isFirstRun(BeforeDoOperationEventArgs args, String operateKey) {
        FormOperate operate = (FormOperate) args.getSource();
        // Both conditions must hold: the operation key matches, and the isopcancel variable is
        // absent or empty.
        return operateKey.equals(operate.getOperateKey())
                && HRStringUtils.isEmpty(operate.getOption().getVariableValue("isopcancel", null));
    }
}
