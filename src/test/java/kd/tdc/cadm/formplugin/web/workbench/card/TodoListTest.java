/*
 * Fills the store with activity bills of several kinds, a finished brew bill and nominations of
 * its candidates, then opens the cadm_todolist card. It checks which to-do cards are made, their
 * order, deadline badges and count, which panel shows, and what clicking a card title opens. One
 * test grants a permission on every listed entity and expects five cards; the other grants nothing
 * and expects none. Every activity bill hangs on one nomination, so each activity card names that
 * nomination's person.
 */
package kd.tdc.cadm.formplugin.web.workbench.card;

import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.TenureData.daysFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.ActivityData;
import kd.tdc.cadm.formplugin.web.BrewData;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;

class TodoListTest {
    /**
     * The entities whose permission the first test grants; without those grants the second test
     * gets no cards at all.
     */
    private static final String[] ENTITIES = {"cadm_appointaudit", "cadm_examinebill", "cadm_reviewbill", "cadm_publicity",
            "cadm_appointissue", "cadm_appointrelease", "cadm_nominatebill"};
    /**
     * Handler ids passed to the activity bills; 1 is also the current user unless host.userId is
     * set.
     */
    private static final long[] ME = {1L};

    /**
     * Bills of user 1 in to-do status (audit overdue, exam due later today, issue without deadline, release in five
     * days), a review of user 2 and a completed publicity; brew bill 41 (finished) with candidates 2 (to nominate),
     * 3 (already in a nomination) and 4 (nomination terminated), all to be nominated by user 1.
     */
    @BeforeEach
    void data() {
        // The store is static and shared, so each test starts from an empty one.
        Store.clear();
        ActivityData.user(1, "王经理", "U1");
        DynamicObject nominate = NominateData.bill(21, "1", NominateData.person(1, "E001", "张伟"), "1", "B");
        // LocalTime.MAX puts the deadline at the last instant of today, so the exam bill counts as
        // due today and not yet overdue.
        Date endOfToday = Date.from(LocalDate.now().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
        bill("cadm_appointaudit", 31, nominate, ME, "appoauditstatus", "1", "deadline", daysFromNow(-1));
        bill("cadm_examinebill", 32, nominate, ME, "examstatus", "2", "deadline", endOfToday);
        bill("cadm_reviewbill", 33, nominate, new long[]{2L}, "reviewstatus", "1");
        bill("cadm_publicity", 34, nominate, ME, "pubstatus", "6");
        bill("cadm_appointissue", 35, nominate, ME, "issuestatus", "1");
        bill("cadm_appointrelease", 36, nominate, ME, "releasestatus", "3", "deadline", daysFromNow(5));
        DynamicObject brew = BrewData.bill(41, "2", "1", NominateData.named("hbpm_position", 71, "财务总监"),
                new Object[]{BrewData.employee(2, "李娜", 40, null, null), "1"}, new Object[]{BrewData.employee(3, "王强", 40, null, null), "1"},
                new Object[]{BrewData.employee(4, "赵敏", 40, null, null), "1"});
        brew.set("brewdate", daysFromNow(-3));
        for (DynamicObject candidate : brew.getDynamicObjectCollection("entryentity")) {
            candidate.set("nomhandler", Store.load("bos_user", 1L));
            // Each candidate's depemp id is 90 plus the person id: candidate 2 gets 92, which the
            // new nomination in the first test must carry, and candidate 4 gets 94, loaded below.
            candidate.set("depemp", save(object("hrpi_depemp", "id", 90 + candidate.getLong("person.id"), "person", candidate.get("person"))));
        }
        save(brew);
        // Candidate 3 gets a nomination of its own and candidate 4 one linked to this brew; the
        // first test expects a nominate card only for candidate 2.
        NominateData.bill(22, "1", Store.load("hrpi_person", 3L), "0", "A");
        DynamicObject terminated = NominateData.bill(23, "1", Store.load("hrpi_person", 4L), "3", "C");
        terminated.set("brewbill", brew);
        terminated.set("depemp", Store.load("hrpi_depemp", 94L));
        save(terminated);
    }

    private static FormView open() {
        return HostSupport.open(new FormShowParameter(), "cadm_todolist", Collections.emptyMap());
    }

    /** Each card as title, then the badge shown: overdue, today, nodeadline or none. */
    private static List<String> cards(FormView view) {
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        // A row's badge is the first that holds: overdue visible, due-today visible, deadline
        // panel explicitly hidden; a state never set counts as none.
        return IntStream.range(0, rows.size()).mapToObj(i -> rows.get(i).getString("activitytitle") + " "
                + (Boolean.TRUE.equals(view.getControlState("overdue#" + i, "visible")) ? "overdue"
                : Boolean.TRUE.equals(view.getControlState("duetoday#" + i, "visible")) ? "today"
                : Boolean.FALSE.equals(view.getControlState("deadlinepanel#" + i, "visible")) ? "nodeadline" : "none"))
                .collect(Collectors.toList());
    }

    @Test
    void cardsOfTheUsersBillsAndNeededNominationsByDeadlineOpenTheBillOrANewNominationOfTheBrew() {
        Arrays.stream(ENTITIES).forEach(entity -> HostSupport.grant(entity, "4715a0df000000ac"));
        FormView view = open();

        // Expected order is latest deadline first (five days ahead, today, yesterday), then the
        // two cards without deadline; bills 33 and 34 make no card.
        assertEquals(Arrays.asList("请处理“张伟”的“发布”活动任务 none", "请处理“张伟”的“考察记录”活动任务 today",
                "请处理“张伟”的“资格审查”活动任务 overdue", "请处理“李娜”的“任命提名”任务 nodeadline",
                "请处理“张伟”的“签发”活动任务 nodeadline"), cards(view));
        assertEquals("（5）", view.getModel().getValue("size"));
        assertEquals(Arrays.asList(true, false), Arrays.asList(view.getControlState("datapanel", "visible"),
                view.getControlState("defaultpanel", "visible")));

        EntryGrid grid = view.getControl("entryentity");
        // Row 0 is the release card and row 3 the nomination card, so the shown forms come back in
        // that order.
        grid.hyperLinkClick("activitytitle", 0);
        grid.hyperLinkClick("activitytitle", 3);
        BillShowParameter release = (BillShowParameter) view.getShownForms().get(0).getFormShowParameter();
        assertEquals(Arrays.asList("cadm_appointrelease", 36L, "EDIT"), Arrays.asList(release.getFormId(), release.getPkId(),
                release.getStatus().name()));
        FormView nomination = view.getShownForms().get(1);
        DynamicObject bill = nomination.getModel().getDataEntity();
        // The new nomination carries the candidate's depemp 92, position type 1, and the brew's
        // position 71 and id 41.
        assertEquals(Arrays.asList("cadm_nominatebill", 92L, "1", 71L, 41L), Arrays.asList(nomination.getEntityId(),
                bill.getLong("depemp.id"), bill.get("positiontype"), bill.getLong("brewposition.id"), bill.getLong("brewbill.id")));
    }

    @Test
    void withoutPermissionsNoCardIsMadeAndTheEmptyPanelShows() {
        FormView view = open();

        assertEquals(Collections.emptyList(), cards(view));
        assertEquals("（0）", view.getModel().getValue("size"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(view.getControlState("datapanel", "visible"),
                view.getControlState("defaultpanel", "visible")));
    }
}
