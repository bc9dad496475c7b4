/*
 * Tests the termination dialog on its own. showChild opens cadm_termination under a new nominate
 * bill with a Recorder as the parent plugin, so anything the dialog returns on close lands in
 * parentPlugin.closed. The customReason parameter prefills the reason field, and of the operations
 * invoked here only donothing_termination closes the dialog and returns the reason.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;

class TerminateAppointPluginTest {
    /**
     * A new Recorder comes with each test instance, so every test starts with an empty closed
     * list.
     */
    private final Recorder parentPlugin = new Recorder();
    private FormView bill;

    @BeforeEach
    void openBill() {
        Store.clear();
        bill = HostSupport.open(new BillShowParameter(), "cadm_nominatebill", emptyMap());
    }

    @Test
    void customReasonIsPrefilledAndTheReasonGoesToTheParentOnTermination() {
        FormView dialog = HostSupport.showChild(bill, parentPlugin, "cadm_termination", singletonMap("customReason", "本人已离职"));
        assertEquals("本人已离职", dialog.getModel().getValue("textedittitle"));

        dialog.getModel().setValue("textedittitle", "调任其他岗位");
        dialog.invokeOperation("donothing_termination");

        assertTrue(dialog.isClosed());
        assertEquals("cadm_termination", parentPlugin.closed.get(0).getActionId());
        // The reason goes back as a one-entry map under terminatereason, with the dialog's form id
        // as the action id.
        assertEquals(singletonMap("terminatereason", "调任其他岗位"), parentPlugin.closed.get(0).getReturnData());
    }

    @Test
    void withoutCustomReasonTheFieldKeepsItsValueAndOtherOperationsKeepTheDialogOpen() {
        FormView dialog = HostSupport.showChild(bill, parentPlugin, "cadm_termination", emptyMap());
        assertNull(dialog.getModel().getValue("textedittitle"));

        // The other operation leaves the dialog open and returns nothing.
        dialog.invokeOperation("donothing_other");

        assertFalse(dialog.isClosed());
        assertTrue(parentPlugin.closed.isEmpty());
    }
}
