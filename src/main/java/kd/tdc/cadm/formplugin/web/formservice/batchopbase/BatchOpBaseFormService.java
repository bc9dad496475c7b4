/*
 * Runs a batch operation on a list view in two passes. callValidatorBeforeDoOperation cancels the
 * user's click and runs the same operation on the selected rows with isopcancel=1 to collect
 * failures. It caches the failing primary keys in the page cache and then branches: with no
 * failures it runs the operation again with isopcancel=0, with some failures it hands off to the
 * subclass's confirmation, and when every row failed it only shows the result. After confirmation,
 * doOperationClosedCallBack removes the cached failures from the selection and runs the operation
 * again. refreshAfterDoOperation clears the selection and refreshes the list on success.
 */
package kd.tdc.cadm.formplugin.web.formservice.batchopbase;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description:列表批量操作模板：先以 isopcancel=1 预执行校验，全部通过、部分失败、全部失败分别处理，
 * 确认后以 isopcancel=0 对通过的单据重新执行
 */
public abstract class BatchOpBaseFormService {
    /**
     * 预执行失败的单据主键（Base64 序列化的 List），部分失败确认后从选中行中剔除
     */
    private static final String CACHE_FAILPKID = "failpkid";

    /**
     * 操作前校验：只拦截 operateKey 对应、尚未预执行（isopcancel 为空）的操作
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        // Other operations pass untouched, and so does any call that already carries isopcancel.
        // This is why the runs with isopcancel=0 below are not intercepted again.
        if (!operateKey.equals(operate.getOperateKey())
                || HRStringUtils.isNotEmpty(operate.getOption().getVariableValue("isopcancel", null))) {
            return;
        }
        // The user's original click is always cancelled. The operation itself only proceeds
        // through a later invokeOperation, and not at all when every row fails.
        args.setCancel(true);
        IListView listView = (IListView) formPlugin.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        OperateOption option = OperateOption.create();
        // The first run carries isopcancel=1 so the operation can tell it apart from the real run,
        // which carries 0.
        option.setVariableValue("isopcancel", "1");
        OperationResult preOpResult = OperationServiceHelper.executeOperate(operateKey, listView.getBillFormId(),
                selectedRows.getPrimaryKeyValues(), option);
        // distinct collapses several messages for one bill into a single key, so the count can be
        // compared with the number of selected rows. Example: 5 rows with errors on bills A, A and
        // B give 2 failures, which takes the some-fail branch.
        List<Object> failPkIds = preOpResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                .distinct().collect(Collectors.toList());
        // The list is cached even when empty, which overwrites any keys left by an earlier run.
        // removeFailRows reads it back.
        listView.getPageCache().put(CACHE_FAILPKID, SerializationUtils.serializeToBase64(failPkIds));
        int allRowsSize = selectedRows.size();
        if (failPkIds.isEmpty()) {
            handleValidateResultForAllSuccess(preOpResult, operate, formPlugin);
        } else if (failPkIds.size() < allRowsSize) {
            handleValidateResultForSomeFail(preOpResult, operate, allRowsSize, failPkIds.size(), formPlugin);
        } else {
            // Reached when the number of failing keys is not below the number of rows. Nothing
            // runs again; only the first run's result is shown.
            listView.showOperationResult(preOpResult);
        }
    }

    /**
     * 全部通过：直接执行
     */
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        // Running the operation again with isopcancel=0 lets it pass the check in
        // callValidatorBeforeDoOperation.
        formPlugin.getView().invokeOperation(operate.getOperateKey(), option);
        // callValidatorBeforeDoOperation does not read this return value.
        return true;
    }

    /**
     * 部分失败：弹出二次确认
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                               int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
                                                                       AbstractFormPlugin formPlugin);

    /**
     * 二次确认页关闭：确认后剔除失败单据，对其余单据执行
     */
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin formPlugin) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        // Only a Boolean TRUE under iscofirm proceeds. A null or empty map, a missing key, or the
        // string "true" all return without running anything.
        if (CollectionUtils.isEmpty(result) || !Boolean.TRUE.equals(result.get("iscofirm"))) {
            return;
        }
        // Failures are removed before running again, so only bills that passed the first run are
        // operated on.
        removeFailRows(formPlugin);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "0");
        formPlugin.getView().invokeOperation(opKey, option);
    }

    /**
     * 确认框确认后的处理，由需要确认框的操作实现
     */
    public void doOperationConfirmCallBack(AbstractFormPlugin formPlugin) {
    }

    /**
     * 操作成功后清空选中行并刷新列表
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        OperationResult result = args.getOperationResult();
        // A null or failed result leaves the selection and the list as they are.
        if (result != null && result.isSuccess()) {
            IListView listView = (IListView) formPlugin.getView();
            listView.getSelectedRows().clear();
            listView.invokeOperation("refresh");
        }
    }

    /**
     * 从选中行中剔除预执行失败的单据
     */
    protected void removeFailRows(AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        String failPkIdString = listView.getPageCache().get(CACHE_FAILPKID);
        // A missing cache entry means no first run was cached or it was already used, so the
        // selection is left unchanged.
        if (HRStringUtils.isNotEmpty(failPkIdString)) {
            List<Object> failPkIds = (List<Object>) SerializationUtils.deSerializeFromBase64(failPkIdString);
            // Each failing key is wrapped in a ListSelectedRow, so removeAll compares objects of
            // the same type as the selection holds.
            listView.getSelectedRows().removeAll(failPkIds.stream().map(ListSelectedRow::new).collect(Collectors.toList()));
            // Removing the entry makes a second call a no-op.
            listView.getPageCache().remove(CACHE_FAILPKID);
        }
    }
}
