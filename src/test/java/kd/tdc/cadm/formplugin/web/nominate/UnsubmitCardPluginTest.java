/*
 * Tests the unsubmit card opened from a brew bill, with the reason entered in setup. Clicking
 * btnok either closes the card and returns the text to the Recorder parent, or, without the
 * revocation right on cadm_brewbill, shows an error and keeps the card open.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;

class UnsubmitCardPluginTest {
    private final Recorder parentPlugin = new Recorder();
    private FormView card;

    @BeforeEach
    void openCard() {
        Store.clear();
        FormView brewBill = HostSupport.open(new BillShowParameter(), "cadm_brewbill", emptyMap());
        card = HostSupport.showChild(brewBill, parentPlugin, "cadm_unsubmitbrew", emptyMap());
        // The reason is typed before each test, so only the permission differs between the two
        // cases.
        card.getModel().setValue("textedittitle", "酝酿人选有变");
    }

    @Test
    void withRevocationPermissionTheReasonTextGoesToTheParent() {
        // The right is granted on cadm_brewbill, the parent's form id, before the click, because
        // the card checks it when btnok is clicked.
        HostSupport.grant("cadm_brewbill", "revocation");

        card.click("btnok");

        assertTrue(card.isClosed());
        // Unlike the termination dialog, the card returns the bare reason string, not a map.
        assertEquals("酝酿人选有变", parentPlugin.closed.get(0).getReturnData());
    }

    @Test
    void withoutRevocationPermissionTheCardShowsTheErrorAndStaysOpen() {
        card.click("btnok");

        assertFalse(card.isClosed());
        assertTrue(parentPlugin.closed.isEmpty());
        assertEquals(singletonList("error: 你没有撤销的权限，请联系管理员。"), card.getMessages());
    }
}
