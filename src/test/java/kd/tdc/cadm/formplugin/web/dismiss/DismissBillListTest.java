/*
 * Checks the dismissal bill list. The list opens over the nomination bill table and shows only
 * bills whose second bill() argument is "2". Two operations open a new dismissal bill, with or
 * without applytype "1". The appointment-type picker and column filter are limited to one type
 * group. Batch terminate asks for a reason in a confirm page and applies it only to the bills it
 * accepts. The Store and list are rebuilt before each test, so tests do not depend on each other.
 */
package kd.tdc.cadm.formplugin.web.dismiss;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

class DismissBillListTest {
    private ListView list;

    @BeforeEach
    void openList() {
        Store.clear();
        // Bill 11 has "1" as its second argument and must not appear in the list.
        bill(11, "1", person(1, "E001", "张伟"), "1", "A");
        bill(21, "2", person(2, "E002", "李娜"), "1", "A");
        // Bill 22 differs from 21 in its last two arguments, and the terminate test expects it to
        // be skipped.
        bill(22, "2", person(3, "E003", "王强"), "3", "B");
        // Only type 61 belongs to the group id used here; type 62 sits in group 5 and must be left
        // out of both the picker and the filter.
        save(object("cadm_appointtype", "id", 61L, "name", "退休免职", "group", object("cadm_appointtypegroup", "id", 1472620455524432896L)));
        save(object("cadm_appointtype", "id", 62L, "name", "晋升任职", "group", object("cadm_appointtypegroup", "id", 5L)));
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_dismissbill_list", emptyMap());
    }

    /**
     * Operations add forms to the shown list in order, so the newest form is the last entry.
     */
    private FormView lastShown() {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void showsOnlyDismissalBills() {
        assertEquals(Arrays.asList(21L, 22L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
    }

    @Test
    void quickDismissalOpensANewBillOfApplyTypeOneOnceAndNewDismissalOneWithout() {
        list.invokeOperation("quickdismiss");
        // Quick dismissal passes applytype "1" to a new cadm_dismissbill.
        assertEquals("1", lastShown().getFormShowParameter().getCustomParam("applytype"));
        assertEquals("cadm_dismissbill", lastShown().getFormShowParameter().getFormId());

        list.invokeOperation("newdismiss");
        // A plain new dismissal passes no applytype and no primary key, so it opens a blank bill.
        assertNull(lastShown().getFormShowParameter().getCustomParam("applytype"));
        assertNull(((BillShowParameter) lastShown().getFormShowParameter()).getPkId());
    }

    @Test
    void theAppointmentTypePickerAndColumnFilterOfferOnlyItsGroup() {
        // The picker on the id column and the filter on the name column must offer the same
        // restricted set of types.
        List<Object> picked = list.openFilterPicker("appointtype.id").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        List<Object> filtered = list.openColumnFilter("appointtype.name").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Arrays.asList(61L), picked);
        assertEquals(Arrays.asList(61L), filtered);
    }

    @Test
    void batchTerminateOfDismissalBillsAsksTheReasonAndSkipsTheRefusedOnes() {
        list.select(21L, 22L);
        list.invokeOperation("terminate");
        // Cancelling the reason page must leave every selected bill unchanged; bill 21 keeps
        // appointstatus "1".
        lastShown().click("btncancel");
        assertEquals("1", Store.load("cadm_nominatebill", 21L).getString("appointstatus"));
        // The selection of 21 and 22 is still in place, so terminate runs again on both bills.
        list.invokeOperation("terminate");
        FormView page = lastShown();
        assertEquals("tdcs_batchconfirm", page.getFormShowParameter().getFormId());
        // The reason page opens with empty details, so no reason carries over from the cancelled
        // attempt.
        assertNull(page.getModel().getValue("details"));
        page.getModel().setValue("details", "免职撤销");
        page.click("btnok");

        // Confirming sets bill 21 to appointstatus "3" and stores the typed reason.
        assertEquals("3", Store.load("cadm_nominatebill", 21L).getString("appointstatus"));
        assertEquals("免职撤销", Store.load("cadm_nominatebill", 21L).getString("terminatereason"));
        // Bill 22 is refused, so it gets no reason even though it was selected.
        assertNull(Store.load("cadm_nominatebill", 22L).getString("terminatereason"));
    }
}
