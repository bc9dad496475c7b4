/*
 * Bill plugin for the review bill. afterCreateNewData fills person and tenure from custom params
 * and stamps org, creator, time and the initial status from the request context. A successful
 * donothing_startexped opens the start dialog through TenureFormService with action id startexped.
 * closedCallBack routes that id to startExpedAfterCloseCallBack, which runs save_startexped.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.domain.exped.enums.ExpedStatusEnum;
import kd.tdc.cadm.formplugin.web.formservice.FormServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.TenureFormService;

/**
 * @Description 转正考察单：新建时带入人员与任期，由当前用户在其组织创建、待启动；发起考察时打开发起转正考察弹窗，关闭后保存所选方案与被访谈人
 */
public class ExpedBillEdit extends HRCoreBaseBillEdit {

    private static final TenureFormService tenureFormService = FormServiceFactory.getService(TenureFormService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // person and tenure come from the opener's custom params, so every opener must supply
        // these keys.
        getModel().setValue("person", parameter.getCustomParam("person"));
        getModel().setValue("tenure", parameter.getCustomParam("tenure"));
        // org and creator come from the current request, not from custom params.
        getModel().setValue("org", RequestContext.get().getOrgId());
        getModel().setValue("creator", RequestContext.get().getCurrUserId());
        getModel().setValue("createtime", new Date());
        getModel().setValue("expedstatus", ExpedStatusEnum.TO_BE_EXAMINE.getNumber());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Checking isSuccess means the dialog opens only after the operation itself succeeded.
        if ("donothing_startexped".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The bill's tenure may be null; showStartExpedWindow then sends an empty tenure
            // instead.
            tenureFormService.showStartExpedWindow(getView(), getModel().getDataEntity().getDynamicObject("tenure"),
                    new CloseCallBack(this, "startexped"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // This id must match the action id given to the CloseCallBack above.
        if ("startexped".equals(evt.getActionId())) {
            tenureFormService.startExpedAfterCloseCallBack(getView(), evt);
        }
    }
}
