// Replacement for the sibling module's batch-confirmation page plug-in: shows the counts and labels, offers
// the Excel file, takes a reason when the page asks for one (pre-filled from customReason), and returns
// {iscofirm: true, details} to the opener on confirm (btnok); on cancel (btncancel) it closes returning nothing.
package kd.tdc.tdcs.formplugin.web.batchconfirm;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchConfirmPlugin extends AbstractFormPlugin {
    private static final String[] LABELS = {"allnumlbl", "fitnumlbl", "fitlbl", "nofitnumlbl", "nofitlbl", "finallbl", "reasonname"};

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "download");
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        for (String key : LABELS) {
            Label label = getControl(key);
            label.setText((String) params.get(key));
        }
        getView().setVisible(params.get("reasonname") != null, "details");
        getModel().setValue("details", params.get("customReason"));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("download".equals(key)) {
            getView().download((String) getView().getFormShowParameter().getCustomParam("excelurl"));
            return;
        }
        if ("btnok".equals(key)) {
            Map<String, Object> result = new HashMap<>();
            result.put("iscofirm", true);
            result.put("details", getModel().getValue("details"));
            getView().returnDataToParent(result);
        }
        getView().close();
    }
}
