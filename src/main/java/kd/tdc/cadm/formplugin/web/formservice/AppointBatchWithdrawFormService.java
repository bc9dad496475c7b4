/*
 * Batch withdrawal flow built on the reject form service. When all bills pass, it opens the
 * cadm_withdraw reason form directly, with no confirm step first. When some fail, it opens a
 * confirm page with counts, an Excel and a reason field. Each dialog closes under its own id, and
 * the host form passes that to the matching callback here. Both paths end by invoking withdraw
 * with the reason and isopcancel set to "0".
 */
package kd.tdc.cadm.formplugin.web.formservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tdcs.formplugin.web.batchconfirm.ConfirmPageUtil;

/**
 * @description:批量撤回：全部通过时填写撤回原因（withdraw_all），部分不通过时确认页附 Excel（withdraw_part），
 * 确认后只撤回通过的单据；导出数据同驳回。单据页和列表都可以调用 withdrawAllCloseCallBack
 */
public class AppointBatchWithdrawFormService extends AppointBatchRejectFormService {

    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        showWithdrawWindowForm(formPlugin);
        return true;
    }

    protected void showWithdrawWindowForm(AbstractFormPlugin formPlugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_withdraw");
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_all"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * Makes no iscofirm check and removes no rows, so every selected bill is sent to withdraw;
     * returnData must not be null.
     */
    public void withdrawAllCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        formPlugin.getView().invokeOperation("withdraw", withdrawOption(returnData));
    }

    /**
     * 确认页确认后，剔除预校验失败的单据，撤回其余单据
     */
    public void withdrawPartCloseCallBack(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        // Stops unless iscofirm is Boolean.TRUE, so closing the confirm page without confirming
        // withdraws nothing.
        if (!Boolean.TRUE.equals(returnData.get("iscofirm"))) {
            return;
        }
        removeFailRows(formPlugin);
        formPlugin.getView().invokeOperation("withdraw", withdrawOption(returnData));
    }

    /**
     * 公示单：选中行已扩展为整个公示批次，失败的单据同样从选中行剔除
     */
    public void withdrawPartCloseCallBackPublicity(Map<String, Object> returnData, AbstractFormPlugin formPlugin) {
        // Runs the same steps as withdrawPartCloseCallBack, unchanged.
        withdrawPartCloseCallBack(returnData, formPlugin);
    }

    private static OperateOption withdrawOption(Map<String, Object> returnData) {
        OperateOption option = OperateOption.create();
        // The details value is cast to String, so a value of another type throws
        // ClassCastException, and a missing one is passed on as null.
        option.setVariableValue("withdrawreason", (String) returnData.get("details"));
        option.setVariableValue("isopcancel", "0");
        return option;
    }

    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // Counts are passed as strings; for example, 8 selected with 2 failing shows 6 to withdraw
        // and 2 skipped.
        FormShowParameter confirmPage = ConfirmPageUtil.getSigReasonConfirmPage(
                ResManager.loadKDString("共选择{0}条数据，其中：", "AppointBatchWithdrawFormService_0", "tdc-cadm-formplugin", allRowsSize),
                "" + (allRowsSize - failSize),
                ResManager.loadKDString("条符合条件，可操作撤回", "AppointBatchWithdrawFormService_1", "tdc-cadm-formplugin"),
                "" + failSize,
                ResManager.loadKDString("条不符合条件，将为你跳过", "AppointBatchWithdrawFormService_2", "tdc-cadm-formplugin"),
                ResManager.loadKDString("撤回操作确认数据", "AppointBatchWithdrawFormService_3", "tdc-cadm-formplugin"),
                createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate),
                ResManager.loadKDString("撤回原因", "AppointBatchWithdrawFormService_4", "tdc-cadm-formplugin"),
                ResManager.loadKDString("确定撤回请填写以下信息：", "AppointBatchWithdrawFormService_5", "tdc-cadm-formplugin"));
        // The host must route the withdraw_part id to withdrawPartCloseCallBack or its publicity
        // variant.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "withdraw_part"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "AppointBatchWithdrawFormService_6", "tdc-cadm-formplugin"));
        formPlugin.getView().showForm(confirmPage);
        return true;
    }

    /**
     * 表头同驳回，最后两列为是否可撤回及不可撤回的原因
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // Relies on the inherited head list being mutable and holding at least two entries. The
        // last two entries keep their keys, and only their labels change.
        List<HRExportHeadObject> headDataList = super.createExcelHeadData(operate);
        int size = headDataList.size();
        headDataList.set(size - 2, new HRExportHeadObject(headDataList.get(size - 2).getKey(),
                ResManager.loadKDString("是否可撤回", "AppointBatchWithdrawFormService_7", "tdc-cadm-formplugin")));
        headDataList.set(size - 1, new HRExportHeadObject(headDataList.get(size - 1).getKey(),
                ResManager.loadKDString("不可撤回的原因", "AppointBatchWithdrawFormService_8", "tdc-cadm-formplugin")));
        return headDataList;
    }
}
