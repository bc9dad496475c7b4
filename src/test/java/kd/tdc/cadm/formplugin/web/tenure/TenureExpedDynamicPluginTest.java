/*
 * Checks the examination view that opens for an exped bill when the bill id is passed as a
 * parameter. The setup gives bill 701 a result, a comment and a creation time, and attaches one
 * file to it. Each test then opens the view through open and reads model values and control
 * states. The first test expects the header values, coop rows in a set order with their time used,
 * results and plan items, a visible entry and the listed attachment. The second expects bill 702
 * to hide the entry and to list no attachments.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.TenureData;

class TenureExpedDynamicPluginTest {

    @BeforeEach
    void fillStore() {
        TenureData.fill();
        DynamicObject bill = Store.load("cadm_expedbill", 701L);
        bill.set("expedresult", "合格");
        bill.set("expedcomment", "考察通过");
        // GregorianCalendar months are zero-based, so month 0 is January, and the view is expected
        // to show only the date part, 2024-01-31, in createtimecopy.
        bill.set("createtime", new GregorianCalendar(2024, 0, 31, 10, 0).getTime());
        save(bill);
        // The attachment is tied to the bill by formid and pkid and to the panel key
        // attachmentpanel, which is the key the first test reads the attachments back from.
        save(object("bos_attachment", "formid", "cadm_expedbill", "pkid", 701L, "panel", "attachmentpanel", "name", "考察报告.pdf"));
    }

    private static FormView open(long expedBillId) {
        // The bill id goes in as the custom parameter pkId, not as a bill pk, so the view has to
        // take it from its parameters.
        return HostSupport.open(new FormShowParameter(), "cadm_tenureexped", Collections.singletonMap("pkId", expedBillId));
    }

    @Test
    void theBillShowsItsCoopBillsThatAreNotAbandonedInPlanOrderWithResultsOfCompletedOnes() {
        FormView view = open(701);
        assertEquals(Arrays.asList("2024-01-31", "合格", "考察通过"), Arrays.asList(view.getModel().getValue("createtimecopy"),
                view.getModel().getValue("expedresult"), view.getModel().getValue("expedcomment")));
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // The rows come back as 802 and then 801, so they are not sorted by ascending id.
        assertEquals(Arrays.asList(802L, 801L), rows.stream().map(row -> row.getLong("expedcoop.id")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(new BigDecimal("1.5"), new BigDecimal("2.0")),
                rows.stream().map(row -> row.getBigDecimal("timeused")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("合格", "表现良好"), Arrays.asList(rows.get(0).get("coopresultvalue"), rows.get(0).get("coopcomment")));
        // Only the first row carries a result, and the second row's result is null, yet its plan
        // items 42 and 43 are still listed.
        assertNull(rows.get(1).get("coopresultvalue"));
        assertEquals(Arrays.asList(42L, 43L), rows.get(1).getDynamicObjectCollection("planexpeditem").stream()
                .map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals(true, view.getControlState("entryentity", "visible"));
        assertEquals("考察报告.pdf", ((List<Map<String, Object>>) view.getControlState("attachmentpanel", "attachments")).get(0).get("name"));
    }

    @Test
    void aBillWithoutCoopBillsHidesTheEntry() {
        FormView view = open(702);
        assertEquals(false, view.getControlState("entryentity", "visible"));
        assertNull(view.getControlState("attachmentpanel", "attachments"));
    }
}
