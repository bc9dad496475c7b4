/*
 * List plugin that routes the revocation operation through a shared batch unsubmit service, in
 * this order: validation before the operation, a Yes/No confirm, a returned reason or confirm
 * page, and a refresh after the operation.
 */
package kd.tdc.cadm.formplugin.web.brew;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.BrewBatchUnSubmitFormService;

/**
 * 酝酿动议单-列表：批量撤销
 */
public class BrewBillList extends HRCoreBaseBillList {
    private static final BrewBatchUnSubmitFormService unSubmitFormService =
            ServiceFactory.getService(BrewBatchUnSubmitFormService.class);
    /**
     * This value is used as the operation key, the confirm callback id and the close action id, so
     * all three must stay equal.
     */
    private static final String REVOCATION = "revocation";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 撤销操作拦截器
        unSubmitFormService.callValidatorBeforeDoOperation(args, REVOCATION, this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The refresh runs only for revocation, not for other list operations.
        if (REVOCATION.equals(args.getOperateKey())) {
            unSubmitFormService.refreshAfterDoOperation(args, this);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the revocation confirm continues; any other result ends the flow.
        if (REVOCATION.equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            unSubmitFormService.doOperationConfirmCallBack(this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A dialog that closes with null return data does nothing.
        if (REVOCATION.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            // 撤销原因卡片与二次确认页的回调
            unSubmitFormService.doOperationClosedCallBack(closedCallBackEvent.getReturnData(), REVOCATION, this);
        }
    }
}
