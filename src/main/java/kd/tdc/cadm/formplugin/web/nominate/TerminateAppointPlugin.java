/*
 * Fills the termination reason from the caller's "customReason" parameter when the dialog binds
 * its data. After a successful "donothing_termination" operation, it hands that reason back to the
 * parent view under "terminatereason" and closes the dialog.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * description: 任前：终止任前关注
 *
 */
public class TerminateAppointPlugin extends HRDynamicFormBasePlugin {

    /**
     * Text field key that is both prefilled on binding and read back when the reason is returned,
     * so both steps always work on the same field.
     */
    private static final String REASON = "textedittitle";

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // 将传入的自定义原因带入原因字段
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object customReason = customParams.get("customReason");
        if (customReason != null) {
            // String.valueOf lets a non-string parameter be shown as text, and a missing parameter
            // leaves the field untouched.
            getView().getModel().setValue(REASON, String.valueOf(customReason));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //动作标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("donothing_termination") && afterDoOperationEventArgs.getOperationResult().isSuccess() ) {
            Map<String, Object> result = new HashMap<>(16);
            result.put("terminatereason", this.getModel().getValue(REASON));
            // The data is handed to the parent before close so it can be read once the dialog
            // shuts; failed operations or other keys keep the dialog open.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
