/*
 * Exercises the tenure scheduled tasks with the opencadm system parameter switched on.
 * GenerateInvalidTenureContinueTask ends the tenures named by due dismissals and marks those bills
 * effective in one transaction, which the FailsInTenureUpdate value can make fail. TenureInitTask
 * acts only while opencadm is true and records tenureinit, so a later run is refused. Setup gives
 * persons 1-3 an employee (11-13) and an in-office tenure (501-503) each, plus nomination bills
 * 21-24 whose dates are relative to today.
 */
package kd.tdc.cadm.formplugin.web.task.tenure;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.NominateData.tenure;
import static kd.tdc.cadm.formplugin.web.TenureData.daysFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.Store;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

class TenureTasksTest {
    private Date yesterday;

    /** A value that cannot be written while tenures are being updated, as when the tenure table fails. */
    static class FailsInTenureUpdate implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Serialization fails only when the call stack holds an updateData frame of a class whose
         * name ends in TenureApplicationService. Saving the tenure in setup therefore succeeds,
         * while the task's tenure update throws; elsewhere the object is written normally.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(frame -> "updateData".equals(frame.getMethodName())
                    && frame.getClassName().endsWith("TenureApplicationService"))) {
                throw new NotSerializableException("tenure table unavailable");
            }
            out.defaultWriteObject();
        }
    }

    @BeforeEach
    void fillStore() {
        Store.clear();
        yesterday = daysFromNow(-1);
        // Tenure management starts switched on; the init test turns it off and back on.
        param("opencadm", true);
        for (long id = 1; id <= 3; id++) {
            DynamicObject person = person(id, "E00" + id, "人员" + id);
            DynamicObject employee = save(object("hrpi_employee", "id", 10 + id, "person", person));
            tenure(500 + id, person, employee, "1", named("hbpm_position", 900 + id, "岗位" + id));
        }
        // Bill 21 is due to appoint and to end tenure 501 yesterday; bill 22 is due only tomorrow;
        // bill 23 appoints yesterday with no dismissal; bill 24 has appointment status "3", no
        // appointment date, and a dismissal due yesterday.
        nominate(21, 1, "1", yesterday, yesterday);
        nominate(22, 2, "1", daysFromNow(1), daysFromNow(1));
        nominate(23, 3, "1", yesterday, null);
        nominate(24, 3, "3", null, yesterday);
    }

    private static void param(String key, Object value) {
        ExternalService.updateSystemParam("cadm", Collections.singletonMap(key, value));
    }

    /** A bill of the person in appointment status: appointed from appointDate, leaving the person's tenure at endDate. */
    private static void nominate(long id, long person, String appointStatus, Date appointDate, Date endDate) {
        DynamicObject bill = bill(id, "1", Store.load("hrpi_person", person), appointStatus, "C");
        bill.set("employee", Store.load("hrpi_employee", 10 + person));
        bill.set("appointdate", appointDate);
        bill.set("appointeffectstatus", "0");
        bill.set("appointenddate", endDate);
        bill.set("dismisseffectstatus", "0");
        // With no end date the bill has no dismissal tenure, as for bill 23.
        bill.set("dismisstenure", endDate == null ? null : Store.load("cadm_tenure", 500 + person));
        save(bill);
    }

    private static List<String> values(String entity, String field, long... ids) {
        // Loads each id in turn and reads the field as a string, keeping the given order.
        return Arrays.stream(ids).mapToObj(id -> Store.load(entity, id).getString(field)).collect(Collectors.toList());
    }

    @Test
    void dueDismissalsEndTheirTenuresAndDueAppointmentsMakeNoTenureSinceTheLicenceIsRefused() {
        new GenerateInvalidTenureContinueTask().execute(RequestContext.get(), new HashMap<>());

        // Only tenure 501 ends, dated yesterday, and only bill 21 becomes dismissal-effective.
        // Bill 24, which differs from 21 by its status "3" and its missing appointment date, stays
        // "0".
        assertEquals(Arrays.asList("2", "1", "1"), values("cadm_tenure", "tenurestatus", 501, 502, 503));
        assertEquals(yesterday, Store.load("cadm_tenure", 501L).getDate("extenuredate"));
        assertEquals(Arrays.asList("1", "0", "0", "0"), values("cadm_nominatebill", "dismisseffectstatus", 21, 22, 23, 24));
        // No appointment takes effect, and the tenure count stays at three, so no new tenure is
        // written.
        assertEquals(Arrays.asList("0", "0", "0", "0"), values("cadm_nominatebill", "appointeffectstatus", 21, 22, 23, 24));
        assertEquals(3, Store.query("cadm_tenure").size());
    }

    @Test
    void aFailureWhileEndingTenuresRollsBackTheBillsMarkedInTheSameTransaction() {
        DynamicObject tenure = Store.load("cadm_tenure", 501L);
        // Storing the failing value in tenure 501's remark makes the task's update of that tenure
        // throw.
        tenure.set("remark", new FailsInTenureUpdate());
        save(tenure);

        // execute must return normally here; the failure shows only in the stored data.
        new GenerateInvalidTenureContinueTask().execute(RequestContext.get(), new HashMap<>());

        // Bill 21 is back at "0" and tenure 501 is still "1", so the bill change was rolled back
        // together with the failed tenure update.
        assertEquals("0", Store.load("cadm_nominatebill", 21L).getString("dismisseffectstatus"));
        assertEquals("1", Store.load("cadm_tenure", 501L).getString("tenurestatus"));
    }

    @Test
    void tenureInitialisationRunsOnceWhenTenureManagementIsOn() {
        DynamicObject tenure501 = Store.load("cadm_tenure", 501L);
        // Person 1's tenure and relation share depemp 601, while person 2's relation has its own
        // depemp 602, a position type and a job.
        tenure501.set("depemp", save(object("hrpi_depemp", "id", 601L)));
        save(tenure501);
        save(object("hrpi_empposorgrel", "person", Store.load("hrpi_person", 1L), "depemp", Store.load("hrpi_depemp", 601L)));
        save(object("hrpi_empposorgrel", "person", Store.load("hrpi_person", 2L), "employee", Store.load("hrpi_employee", 12L),
                "depemp", save(object("hrpi_depemp", "id", 602L)), "apositiontype", "2", "job", named("hbjm_job", 911, "会计")));
        param("opencadm", false);
        TenureInitTask task = new TenureInitTask();

        // With opencadm false the run changes nothing and leaves tenureinit unset, which is why
        // the next run is not refused.
        task.execute(RequestContext.get(), new HashMap<>());
        assertEquals(3, Store.query("cadm_tenure").size());
        param("opencadm", true);
        task.execute(RequestContext.get(), new HashMap<>());

        // There are still three tenures after the real run, so the relations for persons 1 and 2
        // add none.
        assertEquals(3, Store.query("cadm_tenure").size());
        assertEquals(true, ExternalService.getSystemParam("cadm", "tenureinit"));
        // A third run, after tenureinit became true, throws a KDException with the repeat-run
        // message.
        KDException error = assertThrows(KDException.class, () -> task.execute(RequestContext.get(), new HashMap<>()));
        assertEquals("已执行过任期初始化任务，不允许重复执行。", error.getMessage());
    }
}
