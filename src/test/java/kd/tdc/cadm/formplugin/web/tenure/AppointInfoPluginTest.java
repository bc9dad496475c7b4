/*
 * Drives the cadm_appointinfo form, which is opened with a tenure id and, for a tenure made by a
 * nomination, shows blocks from that nomination's audit, exam, review, publicity, issue and
 * release bills. Setup loads the tenure data, links tenure 501 to nomination 21, and saves each
 * bill with its entries, the exam arrangement history, the coop bills and one attachment per
 * audit, publicity, issue and release bill. The tests read model values, control states and shown
 * child forms, and follow the exam detail opened by a click. Tenure 502 gets no nomination and
 * serves as the empty case.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;
import kd.tdc.cadm.formplugin.web.TenureData;

class AppointInfoPluginTest {
    private static final long[] ME = {1L};

    /**
     * Tenure 501 made by nomination 21, whose audit, exam (plan 61, results 合格/不合格; coops 51-54), completed review,
     * publicity, issue and completed release bills are filled, each bill with its own attachment.
     */
    @BeforeEach
    void data() {
        TenureData.fill();
        DynamicObject nominate = NominateData.bill(21, "1", Store.load("hrpi_person", 1L), "2", "C");
        DynamicObject tenure = Store.load("cadm_tenure", 501L);
        tenure.set("nominatebill", nominate);
        save(tenure);
        // Month 0 is January in GregorianCalendar, so this is 2024-01-31 10:00, used for every
        // dated field.
        Date day = new GregorianCalendar(2024, 0, 31, 10, 0).getTime();
        DynamicObject audit = bill("cadm_appointaudit", 31, nominate, ME, "auditscheme", named("cadm_auditscheme", 91, "干部审查方案"),
                "appoauditresult", "通过");
        audit.getDynamicObjectCollection("auditentry").add(object("auditentry", "audititem", named("cadm_audititem", 92, "档案审核"),
                "require", "完整", "result", "符合"));
        save(audit);
        bill("cadm_examinebill", 32, nominate, ME, "examstatus", "2", "examplan", Store.load("cadm_examplan", 61L), "examcomment", "考察良好");
        // These are two arrangement records for exam bill 32; record 41 has the later createtime
        // (2000 ms against 1000 ms) and is the one the exam detail receives.
        save(object("cadm_examarrangehis", "id", 41L, "examinebill", 32L, "createtime", new Date(2000)));
        save(object("cadm_examarrangehis", "id", 42L, "examinebill", 32L, "createtime", new Date(1000)));
        // Rows are {coop id, coopstatus, coopresult}; coop 53 is the only one in status "1".
        for (Object[] coop : new Object[][]{{51L, "2", "合格"}, {52L, "2", "合格"}, {53L, "1", "不合格"}, {54L, "2", "优秀"}}) {
            DynamicObject coopBill = object("cadm_examinecoop", "id", coop[0], "examinebill", 32L, "coopstatus", coop[1], "coopresult", coop[2]);
            coopBill.getDynamicObjectCollection("entryentity").add(object("entryentity", "examitem", Store.load("cadm_examitem", 41L)));
            save(coopBill);
        }
        DynamicObject review = bill("cadm_reviewbill", 33, nominate, ME, "reviewstatus", "3", "reviewtopic", "任免议题", "reviewresult", "2",
                "reviewtime", day);
        // There are two review cooperaters: user 1 in coopstatus "2" with a result, and user 2 in
        // coopstatus "3" with none; only one row reaches the form.
        review.getDynamicObjectCollection("cooperateentry").add(object("cooperateentry", "cooperater", Store.load("bos_user", 1L),
                "coopstatus", "2", "revresult", "1"));
        review.getDynamicObjectCollection("cooperateentry").add(object("cooperateentry", "cooperater", Store.load("bos_user", 2L),
                "coopstatus", "3"));
        save(review);
        bill("cadm_publicity", 34, nominate, ME, "pubstatus", "6", "pubfilenum", "GS-1", "pubstartdate", day, "pubenddate", day);
        bill("cadm_appointissue", 35, nominate, ME, "issuestatus", "2", "issuetime", day, "issuehandler", Store.load("bos_user", 2L));
        bill("cadm_appointrelease", 36, nominate, ME, "releasestatus", "4", "relsfilenum", "FB-1", "releasetime", day);
        String[] forms = {"cadm_appointaudit", "cadm_publicity", "cadm_appointissue", "cadm_appointrelease"};
        long[] pks = {31L, 34L, 35L, 36L};
        // Each bill gets one attachment named after its form, so every attachment panel can be
        // matched to its bill by name.
        for (int i = 0; i < forms.length; i++) {
            save(object("bos_attachment", "formid", forms[i], "pkid", pks[i], "panel", "attachmentpanel", "name", forms[i] + ".pdf"));
        }
    }

    private static FormView open(long tenureId) {
        // The tenure id reaches the form only as a custom parameter.
        return HostSupport.open(new FormShowParameter(), "cadm_appointinfo", Collections.singletonMap("tenure", tenureId));
    }

    private static String attachment(FormView view, String panel) {
        // Returns the name of the first attachment in a panel's control state; the cast expects a
        // list of maps and fails if the panel holds none.
        return (String) ((List<Map<String, Object>>) view.getControlState(panel, "attachments")).get(0).get("name");
    }

    @Test
    void theTenuresNominationFillsEachBlockWithDashesForEmptyFieldsAndOpensTheExamDetail() {
        FormView view = open(501);

        // The first child form shown is nomination bill 21.
        assertEquals(21L, ((BillShowParameter) view.getShownForms().get(0).getFormShowParameter()).getPkId());
        // The default panel is hidden, and the appoint panel's visibility is never set for a
        // tenure with a nomination.
        assertEquals(Arrays.asList(false, null), Arrays.asList(view.getControlState("default_panel", "visible"),
                view.getControlState("appoint_panel", "visible")));
        String[] fields = {"auditscheme", "appoauditresult", "examplan", "examcomment", "reviewtopic", "reviewresult", "issuetime",
                "issuehandler", "pubfilenum", "pubstartdate", "relsfilenum"};
        // Reference values appear by name: review result "2" as 不同意, user 2 as 李主管 and plan 61 as
        // 考察方案61. issuetime shows the date alone, while pubstartdate's text ends in a space.
        assertEquals(Arrays.asList("干部审查方案", "通过", "考察方案61", "考察良好", "任免议题", "不同意", "2024-01-31", "李主管", "GS-1",
                "2024-01-31 ", "FB-1"), Arrays.stream(fields).map(field -> view.getModel().getValue(field)).collect(Collectors.toList()));
        // The summary text is compared exactly, trailing spaces included, and counts 合格 twice,
        // from coops 51 and 52.
        assertEquals("合格 : 2     ", view.getModel().getValue("examresult").toString());
        // Coop 53, in status "1", shows an empty result, and its stored 不合格 does not appear.
        assertEquals(Arrays.asList("合格", "合格", "", "优秀"), view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.get("coopresultvalue")).collect(Collectors.toList()));
        assertEquals("档案审核:完整:符合", view.getModel().getEntryEntity("appointauditentryentity").stream()
                .map(row -> row.get("audititem") + ":" + row.get("require") + ":" + row.get("result")).collect(Collectors.joining()));
        // The one row is 王经理. Since user 2 shows as 李主管 above, the left-out entry is user 2's, in
        // coopstatus "3".
        assertEquals(Collections.singletonList("王经理"), view.getModel().getEntryEntity("cooperateentry").stream()
                .map(row -> row.get("cooperater")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("cadm_appointaudit.pdf", "cadm_publicity.pdf", "cadm_appointissue.pdf", "cadm_appointrelease.pdf"),
                Arrays.asList(attachment(view, "attachmentfield"), attachment(view, "attachmentpanelap"),
                        attachment(view, "issueattachmentpanel"), attachment(view, "releaseattachmentpanel")));
        // The empty comment and release batch number are hidden, and their default labels show
        // "-"; release time and exam plan stay visible.
        assertEquals(Arrays.asList(false, "-", false, "-", true, true), Arrays.asList(view.getControlState("comment", "visible"),
                view.getControlState("commentdefault", "text"), view.getControlState("relsbatchnum", "visible"),
                view.getControlState("relsbatchnumdefault", "text"), view.getControlState("releasetime", "visible"),
                view.getControlState("examplan", "visible")));
        assertEquals("VIEW", view.getFormShowParameter().getStatus().name());

        // getmoredetail opens the exam bill layout for bill 32, passing the latest arrangement
        // record, 41, as arrangeRecordId.
        view.click("getmoredetail");
        FormView detail = view.getShownForms().get(1);
        assertEquals(Arrays.asList("cadm_examinebill_layout", 32L, 41L), Arrays.asList(detail.getFormShowParameter().getFormId(),
                detail.getModel().getDataEntity().getPkValue(), detail.getFormShowParameter().getCustomParam("arrangeRecordId")));
    }

    @Test
    void aTenureWithoutNominationShowsOnlyTheDefaultPanel() {
        FormView view = open(502);

        assertEquals(false, view.getControlState("appoint_panel", "visible"));
        // Without a nomination no child form is shown, and the appoint panel is hidden.
        assertTrue(view.getShownForms().isEmpty());
    }
}
