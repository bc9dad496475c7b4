/*
 * Checks the start-exam dialog opened from an exam bill. The dialog offers only exam plans usable
 * by the bill's organisation and takes its organisation from the bill. Choosing a plan fills the
 * plan entries and shows that plan's attachments. Confirming writes the plan, examstatus "2" and
 * one interviewee row per chosen person, using the person's master id, and closes the dialog.
 * Cancelling saves nothing, a bill at status "3" is left unchanged, and an organisation without a
 * usable plan gets a tip instead of a dialog.
 */
package kd.tdc.cadm.formplugin.web.examine;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.TenureData;

class StartExamEditTest {

    /** Plans 61 and 62 are usable by org 9; 63 is not audited, 64 belongs to org 8 and 65 is of another type. */
    @BeforeEach
    void fill() {
        // This fill seeds the persons, users, exam plans and exam items that the steps below load
        // by id.
        TenureData.fill();
        for (long id : new long[] {1, 2}) {
            DynamicObject person = Store.load("hrpi_person", id);
            // Persons 1 and 2 get master ids 1001 and 1002, which the saved interviewee rows are
            // expected to carry instead of the person ids.
            person.set("masterid", 1000 + id);
            save(person);
        }
        // Each row is {new id, stored plan to copy, createorg, examtype}; for example, {64, 61, 8,
        // 1} saves a copy of plan 61 as 64 under org 8.
        long[][] plans = {{61, 61, 9, 1}, {62, 62, 9, 1}, {63, 63, 9, 1}, {64, 61, 8, 1}, {65, 61, 9, 2}};
        for (long[] plan : plans) {
            DynamicObject stored = Store.load("cadm_examplan", plan[1]);
            // The loaded plan is rewritten and saved under the new id, with sourcevid set to
            // match; rows 64 and 65 therefore add new plans rather than replacing 61.
            stored.set("id", plan[0]);
            stored.set("sourcevid", plan[0]);
            stored.set("createorg", plan[2]);
            stored.set("examtype", String.valueOf(plan[3]));
            save(stored);
        }
        // Only plan 62 gets an attachment on the attachmentpanelap panel.
        save(object("bos_attachment", "formid", "cadm_examplan", "pkid", 62L, "panel", "attachmentpanelap", "name", "考核说明.docx"));
        DynamicObject nominateBill = save(object("cadm_nominatebill", "id", 301L, "creator", Store.load("bos_user", 2L)));
        named("bos_org", 9, "集团总部");
        for (long id : new long[] {901, 902}) {
            // Bill 901 starts at examstatus "1" and 902 at "3"; both belong to org 9 and point to
            // nominate bill 301.
            save(object("cadm_examinebill", "id", id, "billno", "KH-" + id, "org", Store.load("bos_org", 9L),
                    "nominatebill", nominateBill, "examstatus", id == 901 ? "1" : "3"));
        }
    }

    /**
     * The operation must show exactly one form, the dialog, which is taken as the first shown
     * form.
     */
    private static FormView startExam(long billId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(billId);
        FormView bill = HostSupport.open(parameter, "cadm_examinebill", Collections.emptyMap());
        bill.invokeOperation("donothing_startexam");
        return bill.getShownForms().get(0);
    }

    private static List<List<Object>> column(FormView dialog, String field) {
        // Gives one list per plan entry row, holding the ids of that row's multi-value field read
        // through "fbasedataid_id".
        return dialog.getModel().getEntryEntity("examplanentry").stream().map(row -> row.getDynamicObjectCollection(field)
                .stream().map(item -> item.get("fbasedataid_id")).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void theUsablePlansAreOfferedAndTheChosenPlanAndIntervieweesAreSavedOnTheBill() {
        FormView dialog = startExam(901);
        // Running the dialog's own qFilter against the Store proves that plans 63, 64 and 65 are
        // filtered out.
        assertEquals(Arrays.asList(61L, 62L), Store.query("cadm_examplan", (QFilter) dialog.getControlState("examplan", "qFilter"))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(9L, ((DynamicObject) dialog.getModel().getValue("org")).getPkValue());
        // Before any choice the dialog shows two entry rows, holding items [41] and [42, 43].
        assertEquals(Arrays.asList(Collections.singletonList(41L), Arrays.asList(42L, 43L)), column(dialog, "planexamitem"));
        assertEquals(Arrays.asList(Collections.singletonList(2L), Collections.singletonList(2L)), column(dialog, "coophandler"));
        // The initial plan has no attachment, so the panel is hidden.
        assertEquals(false, dialog.getControlState("attachmentpanelap", "visible"));

        dialog.getModel().setValue("examplan", 62L);
        // Choosing plan 62 replaces the entry with a single row for item 43 and loads its
        // attachment list.
        assertEquals(Collections.singletonList(Collections.singletonList(43L)), column(dialog, "planexamitem"));
        assertEquals("考核说明.docx", ((List<Map<String, Object>>) dialog.getControlState("attachmentpanelap", "attachments"))
                .get(0).get("name"));
        // Persons 1 and 2 are set as interviewees on row 0 only.
        dialog.getModel().setValue("interviewee", new Object[] {1L, 2L}, 0);
        dialog.invokeOperation("donothing_ok");

        assertTrue(dialog.isClosed());
        DynamicObject bill = Store.load("cadm_examinebill", 901L);
        assertEquals(Arrays.asList(62L, "2"), Arrays.asList(bill.getLong("examplan.id"), bill.getString("examstatus")));
        // Both interviewees are saved under the row's item group name with master ids 1001 and
        // 1002.
        assertEquals(Arrays.asList("业绩组:1001", "业绩组:1002"), bill.getDynamicObjectCollection("intervieweeentry").stream()
                .map(row -> row.getString("itemgroupname") + ":" + row.getLong("interviewee")).collect(Collectors.toList()));
    }

    @Test
    void aCancelledDialogSavesNothingAFinishedBillIsRefusedAndWithoutAUsablePlanATipIsShown() {
        // Closing the dialog counts as cancelling, so bill 901 must keep no exam plan.
        startExam(901).close();
        FormView dialog = startExam(902);
        // For bill 902, at status "3", confirming still closes the dialog but must save neither a
        // plan nor a status change.
        dialog.invokeOperation("donothing_ok");

        assertTrue(dialog.isClosed());
        assertNull(Store.load("cadm_examinebill", 901L).get("examplan"));
        assertEquals(Arrays.asList(null, "3"), Arrays.asList(Store.load("cadm_examinebill", 902L).get("examplan"),
                Store.load("cadm_examinebill", 902L).getString("examstatus")));

        // Org 7 has no exam plan, so bill 903 is the case without a usable plan.
        save(object("cadm_examinebill", "id", 903L, "org", named("bos_org", 7, "华南分部"), "examstatus", "1"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(903L);
        FormView noPlan = HostSupport.open(parameter, "cadm_examinebill", Collections.emptyMap());
        noPlan.invokeOperation("donothing_startexam");
        // Exactly one tip message is expected, and no form may be shown.
        assertEquals(Arrays.asList(Collections.singletonList("tip: 没有可用的考核方案。"), 0), Arrays.asList(noPlan.getMessages(), noPlan.getShownForms().size()));
    }
}
