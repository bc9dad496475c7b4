/*
 * Bill plugin that delegates to two shared form services. On new data it copies known custom
 * params into fields. Clicks go to a service that opens a tenure picker, and picker closes with
 * either control key as action id go to effectTenureAfterSelectClose. A change to dismisstenure
 * refills leave or removal info. A terminate operation is checked on this single bill, and a
 * non-null result from cadm_termination is passed to the terminate service.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.cadm.bussiness.ServiceFactory;
import kd.tdc.cadm.formplugin.web.formservice.AppointBatchTerminateFormService;
import kd.tdc.cadm.formplugin.web.formservice.NominateCommonFormService;

/**
 * @description 任免申请、免职申请-单据插件：选择任职经历、单张终止任免
 */
public class NominateBillEdit extends HRCoreBaseBillEdit {
    /**
     * Both services are static, so all instances of this plugin share them.
     */
    private static final NominateCommonFormService nominateCommonFormService =
            ServiceFactory.getService(NominateCommonFormService.class);
    private static final AppointBatchTerminateFormService terminateFormService =
            ServiceFactory.getService(AppointBatchTerminateFormService.class);
    /**
     * Both keys are used as click-listener keys and as the action ids checked in closedCallBack,
     * so each must stay identical in both places.
     */
    private static final String DPOSITION_VECTOR_AP = "dpositionvectorap";
    private static final String APOSITION_VECTOR_AP = "apositionvectorap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(DPOSITION_VECTOR_AP, APOSITION_VECTOR_AP);
    }

    /**
     * 由待办“任命提名”新建时，带出酝酿单的任职经历、岗位类型、酝酿对象与酝酿单
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only keys that are present are copied, so a bill opened without these params keeps its
        // default values.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        for (String param : new String[]{"depemp", "positiontype", "brewposition", "brewjob", "brewstandardposition", "cadm_brewbill"}) {
            if (params.containsKey(param)) {
                // cadm_brewbill is the one param written to a differently named field, brewbill.
                // Every other key is written to the field with the same name.
                getModel().setValue("cadm_brewbill".equals(param) ? "brewbill" : param, params.get(param));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 打开生效任职经历
        nominateCommonFormService.openEffectTenureWindowAfterClick(getView(), ((Control) evt.getSource()).getKey(), this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 拟免任职经历变化，带出免职信息
        if ("dismisstenure".equals(e.getProperty().getName())) {
            nominateCommonFormService.setLeaveOrRemovalInfo(getView(), getControl("appointdate"), true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only terminate is routed to the single-bill check; every other operation continues
        // unchanged.
        if ("terminate".equals(((FormOperate) args.getSource()).getOperateKey())) {
            terminateFormService.callSingleBillTerminateValidatorBeforeDoOp(args, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (DPOSITION_VECTOR_AP.equals(actionId) || APOSITION_VECTOR_AP.equals(actionId)) {
            nominateCommonFormService.effectTenureAfterSelectClose(getView(), evt);
        }
        // A null return value skips termination.
        if ("cadm_termination".equals(actionId) && evt.getReturnData() != null) {
            terminateFormService.doTerminateAllCloseCallBack(evt.getReturnData(), this);
        }
    }
}
