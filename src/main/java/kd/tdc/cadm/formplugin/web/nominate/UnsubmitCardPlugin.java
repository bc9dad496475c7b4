/*
 * Collects a revocation reason in a dialog. A click first runs the "hasrevocationperm" operation
 * on the parent view. If that result is missing or failed, an error is shown and the dialog stays
 * open. Otherwise a click on "btnok" returns the reason text to the parent and closes.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Button;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 撤销所填写的原因。
 *
 */
public class UnsubmitCardPlugin extends HRDataBaseEdit {
    /**
     * Operation key run on the parent view rather than on this dialog, so the parent form must
     * define this operation.
     */
    private static final String HAS_REVOCATION_PERM = "hasrevocationperm";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        // The permission operation runs before the source key is checked, so every click reaching
        // this handler triggers it.
        super.click(evt);
        // 撤销权限校验
        OperationResult hasRevocationPerm = this.getView().getParentView().invokeOperation(HAS_REVOCATION_PERM);
        // 是否有撤销权限
        if (hasRevocationPerm != null && hasRevocationPerm.isSuccess()) {
            // The cast assumes each click source here is a Button.
            Button source = (Button) evt.getSource();
            if (source.getKey().equals("btnok")) {
                // Returns the bare field value, not a map, so the parent receives the reason text
                // itself.
                this.getView().returnDataToParent(this.getModel().getValue("textedittitle"));
                this.getView().close();
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("你没有撤销的权限，请联系管理员。", "UnsubmitCardPlugin_0", "tdc-cadm-formplugin", new Object[0]));
        }
    }
}
