/*
 * Runs two nomination-bill scheduled tasks against the in-memory store and checks what they write
 * back. UpdateAppointFinishedTimeTask moves bills from appointstatus "1" to "2" and stamps
 * finishtime, depending on the effect statuses of each bill's appointment and dismissal parts.
 * UpdateAppointRecordDataTask ends overdue tenures and refreshes the dismissal post type of bills
 * still in status "1". Each test rebuilds its data after Store.clear(), so tests share only the
 * person made in setup.
 */
package kd.tdc.cadm.formplugin.web.task.nominate;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.NominateData.tenure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

class NominateTasksTest {
    /**
     * Milliseconds in one day, 86,400,000, used to put plan end dates one day before or after now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private DynamicObject person;

    @BeforeEach
    void clear() {
        // Store is static and shared by every test, so it is emptied first; person 1 is then
        // recreated for the bills and tenures.
        Store.clear();
        person = person(1, "E001", "张伟");
    }

    private DynamicObject load(long id) {
        return Store.load("cadm_nominatebill", id);
    }

    @Test
    void finishedTimeIsSetOnBillsWhoseAppointmentAndDismissalAsTheyHaveThemTookEffect() {
        DynamicObject tenure = tenure(501, person, null, "1", named("hbpm_position", 901, "财务部经理"));
        // Each row is {bill id, appointeffectstatus, dismisstenure, dismisseffectstatus, second
        // bill argument}; bills 15 and 16 use "2" in the last slot and carry no appointment effect
        // status.
        for (Object[] b : new Object[][] {{11L, "1", null, null, "1"}, {12L, "1", tenure, "1", "1"}, {13L, "1", tenure, "0", "1"},
                {14L, "0", null, null, "1"}, {15L, null, tenure, "1", "2"}, {16L, null, tenure, "0", "2"}}) {
            DynamicObject bill = bill((Long) b[0], (String) b[4], person, "1", "B");
            bill.set("appointeffectstatus", b[1]);
            bill.set("dismisstenure", b[2]);
            bill.set("dismisseffectstatus", b[3]);
            save(bill);
        }

        new UpdateAppointFinishedTimeTask().execute(RequestContext.get(), new HashMap<>());

        // Bill 11 (appointment effective, no dismissal) and bill 12 (both effective) finish. Bill
        // 13 (dismissal not effective) and bill 14 (appointment not effective) stay "1". Bill 15
        // finishes on its effective dismissal alone, and bill 16 does not.
        assertEquals(Arrays.asList("2", "2", "1", "1", "2", "1"), Arrays.asList(load(11).getString("appointstatus"),
                load(12).getString("appointstatus"), load(13).getString("appointstatus"), load(14).getString("appointstatus"),
                load(15).getString("appointstatus"), load(16).getString("appointstatus")));
        assertNotNull(load(11).getDate("finishtime"));
        assertNull(load(13).getDate("finishtime"));
    }

    @Test
    void dueTenuresLeaveAndOpenNominationsTakeTheCadresCurrentPostType() {
        DynamicObject due = tenure(501, person, null, "1", named("hbpm_position", 901, "财务部经理"));
        // Ended yesterday, so the task treats this tenure as due and sets it to status "2"; tenure
        // 502 ends tomorrow and stays "1".
        due.set("planenddate", new Date(System.currentTimeMillis() - DAY));
        due.set("depemp", save(object("hrpi_depemp", "id", 601L)));
        save(due);
        DynamicObject running = tenure(502, person, null, "2", named("hbjm_job", 911, "会计"));
        running.set("planenddate", new Date(System.currentTimeMillis() + DAY));
        save(running);
        // The employment relation reaches the due tenure through depemp 601 and carries post type
        // 82, the value bill 11 should take.
        save(object("hrpi_empposorgrel", "person", person, "depemp", Store.load("hrpi_depemp", 601L), "postype", named("hbss_postype", 82, "专业岗")));
        // Post type 81 only has to exist so both bills can start with it below.
        named("hbss_postype", 81, "管理岗");
        for (long id : new long[] {11, 12}) {
            // Bill 11 is in appointstatus "1" and bill 12 in "2"; only bill 11 is expected to take
            // the current post type, while bill 12 keeps 81.
            DynamicObject bill = bill(id, "2", person, id == 11 ? "1" : "2", "B");
            bill.set("dismisstenure", Store.load("cadm_tenure", 501L));
            bill.set("dpostype", Store.load("hbss_postype", 81L));
            save(bill);
        }

        new UpdateAppointRecordDataTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(Arrays.asList("2", "1"), Arrays.asList(Store.load("cadm_tenure", 501L).getString("tenurestatus"),
                Store.load("cadm_tenure", 502L).getString("tenurestatus")));
        assertEquals(Arrays.asList(82L, 81L), Arrays.asList(load(11).getLong("dpostype.id"), load(12).getLong("dpostype.id")));
    }
}
