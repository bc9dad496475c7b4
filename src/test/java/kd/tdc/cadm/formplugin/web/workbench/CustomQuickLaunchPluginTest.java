/*
 * Saves quick-launch rows for two users and opens the cadm_quicklaunch workbench. Clicking a card
 * is refused with a message until the user is granted the bill's permission. After the grant, the
 * same click opens a new cadm_nominatebill in a main-window tab, with a close callback whose
 * action id the parent can match.
 */
package kd.tdc.cadm.formplugin.web.workbench;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

class CustomQuickLaunchPluginTest {
    private FormView workbench;

    @BeforeEach
    void openWorkbench() {
        // The store is static and shared by every test, so it is emptied before the rows are
        // saved.
        Store.clear();
        Store.save(HostSupport.object("bos_quicklaunch", "user", 1L, "app", "cadm", "menuid", "menu_nominate"));
        Store.save(HostSupport.object("bos_quicklaunch", "user", 1L, "app", "cadm", "menuid", "menu_tenure"));
        Store.save(HostSupport.object("bos_quicklaunch", "user", 2L, "app", "cadm", "menuid", "menu_brew"));
        workbench = HostSupport.open(new FormShowParameter(), "cadm_quicklaunch", emptyMap());
    }

    @Test
    void aCardOfACadreBillOpensANewBillInATabOnlyWithPermission() {
        // Without any grant the click shows no form and leaves exactly one message.
        workbench.click("iconap0");
        assertTrue(workbench.getShownForms().isEmpty());
        assertEquals(singletonList("message: 你没有修改权限，请联系管理员。"), workbench.getMessages());

        // Granting the permission on the bill's entity lets the identical click open it; the
        // message list is not asserted again.
        HostSupport.grant("cadm_nominatebill", "4715a0df000000ac");
        workbench.click("iconap0");

        FormShowParameter opened = workbench.getShownForms().get(0).getFormShowParameter();
        assertTrue(opened instanceof BillShowParameter);
        assertEquals("cadm_nominatebill", opened.getFormId());
        assertEquals(ShowType.MainNewTabPage, opened.getOpenStyle().getShowType());
        assertEquals(OperationStatus.ADDNEW, opened.getStatus());
        assertEquals("customClickCloseCallBack", opened.getCloseCallBack().getActionId());
    }
}
