/*
 * Opens the cadm_stopexped dialog as a child of a cadm_expedbill bill and checks data in both
 * directions. The parameters it is opened with fill its name label and its reason field. Its
 * confirm operation closes it and hands the reason, a success flag and the bill id back to the
 * parent.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import static java.util.Collections.emptyMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;

class StopExpedPluginTest {
    /**
     * Collects the close events of dialogs shown from the parent; JUnit makes a new test instance
     * for each test, so closed holds only the current test's events.
     */
    private final Recorder parentPlugin = new Recorder();

    private FormView openDialog(Map<String, Object> params) {
        FormView expedBill = HostSupport.open(new BillShowParameter(), "cadm_expedbill", emptyMap());
        return HostSupport.showChild(expedBill, parentPlugin, "cadm_stopexped", params);
    }

    @Test
    void showsNameAndDefaultReasonAndConfirmReturnsReasonSuccessAndBillId() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "李明");
        params.put("customReason", "已离职");
        params.put("expedBillId", 42L);
        FormView dialog = openDialog(params);
        assertEquals("李明", dialog.getControlState("name", "text"));
        assertEquals("已离职", dialog.getModel().getValue("terminatereason"));

        dialog.invokeOperation("donothing_confirm");

        Map<String, Object> expected = new HashMap<>();
        expected.put("terminatereason", "已离职");
        expected.put("success", true);
        expected.put("expedBillId", 42L);
        assertTrue(dialog.isClosed());
        assertEquals(expected, parentPlugin.closed.get(0).getReturnData());
    }

    @Test
    void withoutDefaultReasonTheReasonIsLeftEmpty() {
        // Only the name is passed, so the reason has no default and the field reads null rather
        // than empty text.
        FormView dialog = openDialog(new HashMap<>(java.util.Collections.singletonMap("name", "王芳")));
        assertNull(dialog.getModel().getValue("terminatereason"));
    }
}
