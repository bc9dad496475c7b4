/*
 * Tests batch revocation on the cadm_brewbill list. Setup grants the current user the revocation
 * permission and saves bills 21 and 22 with brew status "2" and bill 23 with "1". Each test
 * selects rows, invokes revocation and works on the form the list showed last. It then checks the
 * stored statuses and reasons through statuses, which assumes the store returns bills in id order.
 */
package kd.tdc.cadm.formplugin.web.brew;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.BrewData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.nominate.NominateListPluginTest;

/** Batch revocation of brew bills from their list. */
class BrewBillListTest {
    private ListView list;

    @BeforeEach
    void openList() {
        Store.clear();
        HostSupport.grant("cadm_brewbill", "revocation");
        bill(21, "2", "1", named("hbpm_position", 901, "财务部经理"));
        bill(22, "2", "2", named("hbjm_job", 911, "会计"));
        bill(23, "1", "3", named("hbpm_stdposition", 921, "审计主管"));
        // The opened view is cast to ListView for selection, rows and messages.
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_brewbill_list", emptyMap());
    }

    /**
     * One value per stored bill, in the order Store.query returns them.
     */
    private static List<String> statuses(String field) {
        return Store.query("cadm_brewbill").stream().map(bill -> bill.getString(field)).collect(Collectors.toList());
    }

    /**
     * The form most recently shown by the list.
     */
    private FormView lastShown() {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void whenAllPassTheReasonCardOpensAndTheBillsGoBackToBrewing() {
        // Both selected bills have status "2", so the simple reason card opens instead of a
        // confirmation page.
        list.select(21L, 22L);
        list.invokeOperation("revocation");
        FormView card = lastShown();
        assertEquals("cadm_unsubmitbrew", card.getFormShowParameter().getFormId());
        card.getModel().setValue("textedittitle", "人选调整");
        card.click("btnok");

        // Both bills go back to "1" with the entered reason, while bill 23 is untouched. The list
        // row shows the new status and the selection is cleared.
        assertEquals(asList("1", "1", "1"), statuses("brewstatus"));
        assertEquals(asList("人选调整", "人选调整", null), statuses("withdrawreason"));
        assertEquals(1, list.getShownForms().size());
        assertEquals("1", list.getRows().get(0).get("brewstatus"));
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void whenSomeFailTheConfirmationListsThemAndOnlyThePassingOnesAreRevoked() throws Exception {
        // Bill 22 can be revoked and bill 23 (status "1") cannot, so a confirmation page shows one
        // of each.
        list.select(22L, 23L);
        list.invokeOperation("revocation");
        FormView page = lastShown();
        assertEquals(asList("共选择2条数据，其中：", "1", "1", "撤销原因"), asList(page.getControlState("allnumlbl", "text"),
                page.getControlState("fitnumlbl", "text"), page.getControlState("nofitnumlbl", "text"), page.getControlState("reasonname", "text")));
        // The first row of the result is the header, followed by one row per selected bill.
        List<List<String>> rows = NominateListPluginTest.excel(page);
        assertEquals(asList("单据编号", "酝酿岗位", "酝酿职位", "酝酿标准岗位", "酝酿状态", "是否可撤销", "不可撤销的原因"), rows.get(0));
        assertEquals(asList("YN-22", "", "会计", "", "酝酿完成", "是", ""), rows.get(1));
        assertEquals(asList("YN-23", "", "", "审计主管", "酝酿中", "否", "单据YN-23的酝酿状态为“酝酿中”，不能撤销。"), rows.get(2));

        // On this page the reason is entered in details, not textedittitle.
        page.getModel().setValue("details", "岗位撤并");
        page.click("btnok");
        // Only bill 22 is revoked and given the reason.
        assertEquals(asList("2", "1", "1"), statuses("brewstatus"));
        assertEquals(asList(null, "岗位撤并", null), statuses("withdrawreason"));
    }

    @Test
    void aCancelledConfirmationOrBillsThatAllFailChangeNothing() {
        // Cancelling the confirmation must leave bills 21 and 23 unchanged.
        list.select(21L, 23L);
        list.invokeOperation("revocation");
        lastShown().click("btncancel");
        // When every selected bill fails, no form is expected; the list shows a single error
        // message with the reason instead.
        list.select(23L);
        list.invokeOperation("revocation");

        assertEquals(asList("2", "2", "1"), statuses("brewstatus"));
        assertNull(Store.load("cadm_brewbill", 21L).getString("withdrawreason"));
        assertEquals(asList("error: 单据YN-23的酝酿状态为“酝酿中”，不能撤销。"), list.getMessages());
    }
}
