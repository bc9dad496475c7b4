/*
 * fill empties the store and rebuilds all tenure fixtures in dependency order, because each helper
 * loads its references by id: users and persons, then exam groups and items, the result plan, exam
 * plans, tenures, exped bills and finally the coop bills. Dates are taken relative to the current
 * clock through daysFromNow, so probation and examination windows look the same on every run. The
 * private helpers plan, tenure, exped and coop share nothing but the store.
 */
package kd.tdc.cadm.formplugin.web;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.Store;

/**
 * Tenure, probation and probation-examination data put in the store through the host's own save: users 1 and 2,
 * persons 1-3, exam items 41-43 in groups 31-32, result plan 51, exam plans 61 (two groups), 62 (one group) and
 * 63 (not audited), tenures 501-503 of persons 1-3, exped bills 701-703 on them, and the coop bills of bill 701:
 * 801 (to be handled by user 1), 802 (completed by user 2) and 803 (abandoned).
 */
public final class TenureData {
    /**
     * Milliseconds in one day, 86,400,000. It is a long so that products with day counts are
     * computed in long arithmetic.
     */
    public static final long DAY = 24L * 3600 * 1000;

    private TenureData() {
    }

    public static Date daysFromNow(int days) {
        // The int times long product widens to long, so 700 days (60,480,000,000 ms) does not
        // overflow. Each call reads the clock again, so two calls with the same argument can
        // differ by a few milliseconds.
        return new Date(System.currentTimeMillis() + days * DAY);
    }

    /** Multi-select rows, one per referenced object. */
    public static DynamicObjectCollection multi(DynamicObject... refs) {
        // One row of entity "multi" per reference, with the reference in fbasedataid; with no
        // arguments the collection stays empty.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject ref : refs) {
            rows.add(object("multi", "fbasedataid", ref));
        }
        return rows;
    }

    private static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    public static void fill() {
        // Clearing first keeps records from an earlier test out of the rebuilt data.
        Store.clear();
        named("bos_user", 1, "王经理");
        named("bos_user", 2, "李主管");
        person(1, "E001", "张伟");
        person(2, "E002", "李娜");
        person(3, "E003", "王强");
        named("cadm_examitemgroup", 31, "业绩组");
        named("cadm_examitemgroup", 32, "能力组");
        named("cadm_examitem", 41, "工作业绩");
        named("cadm_examitem", 42, "专业能力");
        named("cadm_examitem", 43, "团队协作");
        // The result plan is built with its two result rows and saved once, before plan() loads it
        // by id 51.
        DynamicObject resultPlan = object("cadm_examresultplan", "id", 51L);
        resultPlan.getDynamicObjectCollection("entryentity").add(object("entryentity", "result", "合格"));
        resultPlan.getDynamicObjectCollection("entryentity").add(object("entryentity", "result", "不合格"));
        save(resultPlan);
        // Plan 61 gets two entry rows: group 31 with item 41, and group 32 with items 42 and 43.
        // These groups and items must already be saved above.
        plan(61, "C", object("examplanentry", "id", 611L, "itemgroup", load("cadm_examitemgroup", 31), "planexamitem",
                multi(load("cadm_examitem", 41))), object("examplanentry", "id", 612L, "itemgroup",
                load("cadm_examitemgroup", 32), "planexamitem", multi(load("cadm_examitem", 42), load("cadm_examitem", 43))));
        plan(62, "C", object("examplanentry", "id", 621L, "itemgroup", load("cadm_examitemgroup", 31), "planexamitem",
                multi(load("cadm_examitem", 43))));
        // Plan 63 has status "A" and no entry rows.
        plan(63, "A");
        // Arguments are the tenure id, the person id, the probation status and the examination
        // status; for example, tenure 501 is person 1 with statuses "1" and "2".
        tenure(501, 1, "1", "2");
        tenure(502, 2, "2", "1");
        tenure(503, 3, "4", "3");
        // These calls must follow the tenure calls, because exped loads the tenure by id.
        exped(701, 501, "2");
        exped(702, 502, "1");
        exped(703, 503, "3");
        // Coop bill 801 has status "1" and group 32, no result, a start two days ago, and items 42
        // and 43.
        coop(801, "1", 32, null, -2, 42, 43);
        // coop has already saved 802 once; the extra fields set below reach the store only through
        // the second save.
        DynamicObject completed = coop(802, "2", 31, "合格", -5, 41);
        completed.set("coopcomment", "表现良好");
        completed.set("cooptaketime", new BigDecimal("1.5"));
        completed.set("handler", load("bos_user", 2));
        save(completed);
        coop(803, "4", 31, null, -9, 41);
    }

    private static void plan(long id, String status, DynamicObject... rows) {
        // The name is "考察方案" followed by the id, and sourcevid repeats the id. Result plan 51 must
        // be saved before this runs.
        DynamicObject plan = object("cadm_examplan", "id", id, "name", "考察方案" + id, "status", status, "enable", "1",
                "sourcevid", id, "examresultplan", load("cadm_examresultplan", 51));
        for (DynamicObject row : rows) {
            plan.getDynamicObjectCollection("examplanentry").add(row);
        }
        save(plan);
    }

    /** A tenure of the person with probation status and examination status. */
    private static void tenure(long id, long person, String positiveStatus, String expedStatus) {
        // createtime is new Date(id), which is id milliseconds after the epoch, so creation order
        // follows id order (501 < 502 < 503). Probation started 90 days ago, is due in 30 days and
        // the planned end is 700 days away.
        save(object("cadm_tenure", "id", id, "person", load("hrpi_person", person), "tenurestatus", "1",
                "positivestatus", positiveStatus, "expedstatus", expedStatus, "realstartdate", daysFromNow(-90),
                "prepositivedate", daysFromNow(30), "planenddate", daysFromNow(700), "createtime", new Date(id)));
    }

    private static void exped(long id, long tenure, String status) {
        DynamicObject tenureObj = load("cadm_tenure", tenure);
        // The person is copied from the loaded tenure, so the bill and its tenure always name the
        // same person. createtime is id seconds after the epoch.
        save(object("cadm_expedbill", "id", id, "billno", "KC-" + id, "tenure", tenureObj, "person",
                tenureObj.getDynamicObject("person"), "expedstatus", status, "createtime", new Date(id * 1000)));
    }

    private static DynamicObject coop(long id, String status, long group, String result, int startDays, long... items) {
        // Every coop bill is tied to bill 701, tenure 501, person 1, plan 61 and handler user 1;
        // only the id, status, group, result, start offset and items vary. starttime and
        // createtime come from two separate clock reads with the same offset.
        DynamicObject coop = object("cadm_expedcooperate", "id", id, "expedbill", load("cadm_expedbill", 701),
                "tenure", load("cadm_tenure", 501), "person", load("hrpi_person", 1), "expedplan", load("cadm_examplan", 61),
                "itemgroup", load("cadm_examitemgroup", group), "coopstatus", status, "coopresult", result,
                "coophandler", multi(load("bos_user", 1)), "starttime", daysFromNow(startDays), "createtime", daysFromNow(startDays));
        // One entry row per item in argument order. Only item 42 gets a remark; the others get
        // null.
        for (long item : items) {
            coop.getDynamicObjectCollection("entryentity").add(object("entryentity", "examitem", load("cadm_examitem", item),
                    "itemremark", item == 42 ? "看专业深度" : null));
        }
        return save(coop);
    }
}
