/*
 * Opens the finish dialog from an exped bill view with a close callback that records its result,
 * then checks what the dialog shows, saves and returns. Bill 701 gets a 50% ratio in the store,
 * and the parent view is given a result and a comment. The dialog is expected to take the result
 * and comment from the parent view and to build its ratio text from the stored ratio. On confirm
 * it saves the edited comment to bill 701 and returns success and the pk to the recorder.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;
import kd.tdc.cadm.formplugin.web.TenureData;

class FinishExpedPluginTest {

    @Test
    void fromTheExpedBillTheDialogTakesItsResultShowsTheCoopRatioAndSavesAndReturnsTheBill() {
        TenureData.fill();
        DynamicObject bill = Store.load("cadm_expedbill", 701L);
        bill.set("expedcoopratio", "50%");
        save(bill);
        BillShowParameter billParameter = new BillShowParameter();
        billParameter.setPkId(701L);
        FormView expedBill = HostSupport.open(billParameter, "cadm_expedbill", Collections.emptyMap());
        expedBill.getModel().setValue("expedresult", "合格");
        expedBill.getModel().setValue("expedcomment", "考察通过");
        // The Recorder bound to the bill view receives the close callback registered as finish,
        // and its closed list keeps each close event for the final check.
        Recorder parentPlugin = new Recorder();
        parentPlugin.setView(expedBill);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_finishexped");
        parameter.setPkId(701L);
        parameter.setCloseCallBack(new CloseCallBack(parentPlugin, "finish"));
        expedBill.showForm(parameter);
        FormView finish = expedBill.getShownForms().get(0);

        assertEquals(Arrays.asList("合格", "考察通过", "本次考察协作完成率为50%，确定结束本次考察吗？结束后不可撤销。"), Arrays.asList(
                finish.getModel().getValue("expedresult"), finish.getModel().getValue("expedcomment"), finish.getModel().getValue("ratiotxt")));
        finish.getModel().setValue("expedcomment", "考察通过，建议转正");
        // Editing the comment in the dialog is expected not to mark the dialog's data as changed.
        assertFalse(((AbstractFormDataModel) finish.getModel()).isDataChanged());
        finish.invokeOperation("donothing_confirm");

        assertEquals("考察通过，建议转正", Store.load("cadm_expedbill", 701L).getString("expedcomment"));
        Map<String, Object> returned = new HashMap<>();
        returned.put("success", true);
        returned.put("pkValue", 701L);
        // The returned map holds exactly success set to true and the bill pk 701.
        assertEquals(returned, parentPlugin.closed.get(0).getReturnData());
    }
}
