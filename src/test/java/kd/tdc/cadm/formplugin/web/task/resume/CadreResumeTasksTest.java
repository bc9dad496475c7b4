/*
 * Checks two resume tasks: CadreResumeInitTask builds one cadm_resume per person from HR records
 * and tenures, and CadreResumeManagerLenTask recomputes the manager-post service length. A person
 * whose only tenure has no employee gets no resume. The local tenure helper writes tenures
 * directly, so each test controls status, category and creation order. resumeOf fetches a person's
 * single resume and fails if the task made none or a duplicate, which also checks that a rerun
 * updates rather than inserts. Expected service length comes from managerYears, so it depends on
 * today's date.
 */
package kd.tdc.cadm.formplugin.web.task.resume;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.ResumeData.cadre;
import static kd.tdc.cadm.formplugin.web.ResumeData.date;
import static kd.tdc.cadm.formplugin.web.ResumeData.resume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

class CadreResumeTasksTest {
    private DynamicObject zhang;
    private DynamicObject li;

    @BeforeEach
    void fillStore() {
        Store.clear();
        zhang = cadre(person(1, "E001", "张伟").getLong("id"));
        li = person(2, "E002", "李娜");
    }

    /**
     * Saves a tenure whose createtime is id seconds after the epoch, so a higher id is always the
     * later-created tenure; a null employeeId leaves the employee reference empty.
     */
    private static void tenure(long id, DynamicObject person, Long employeeId, String status, long cadreCategory) {
        save(object("cadm_tenure", "id", id, "person", person, "employee", employeeId == null ? null : named("hrpi_employee", employeeId, ""),
                "cadrecat", named("cadm_cadrecategory", cadreCategory, ""), "tenurestatus", status, "createtime", new Date(id * 1000)));
    }

    private static DynamicObject resumeOf(long personId) {
        List<DynamicObject> resumes = Store.query("cadm_resume", new QFilter("person", "=", personId));
        assertEquals(1, resumes.size());
        return resumes.get(0);
    }

    private static List<Object> column(DynamicObject resume, String entry, String field) {
        // Reads one field from each row of an entry collection in row order, so the assertions
        // also check ordering.
        return resume.getDynamicObjectCollection(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /** The primary manager post 财务部经理 runs from 2010-01-01 to today. */
    private static BigDecimal managerYears() {
        // Whole days since 2010-01-01 (truncated by integer division) are divided by 365 to two
        // decimals with HALF_UP; for example, 5479 days gives 15.0109, which becomes 15.01.
        long days = (System.currentTimeMillis() - date("2010-01-01").getTime()) / (24L * 3600 * 1000);
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 2, RoundingMode.HALF_UP);
    }

    @Test
    void initCreatesAResumeFromHrDataForEachPersonWithATenure() {
        // Zhang has an in-office tenure 501 (status "1", category 71) and a later-created tenure
        // 502 in status "2" (category 72); the resume must follow 501, not the newer 502.
        tenure(501, zhang, 11L, "1", 71);
        tenure(502, zhang, 11L, "2", 72);
        tenure(503, li, 12L, "2", 73);
        // Person 3's tenure has no employee and produces no resume, which is why exactly two
        // resumes are expected.
        tenure(504, person(3, "E003", "王强"), null, "1", 71);

        new CadreResumeInitTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(2, Store.query("cadm_resume").size());
        DynamicObject resume = resumeOf(1);
        assertEquals(Arrays.asList("1", 71L, 11L), Arrays.asList(resume.get("poststatus"), resume.getLong("cadrecategory_id"), resume.getLong("employee_id")));
        assertEquals(Arrays.asList("男", "汉族", "群众", "已婚", "江苏南京"), Arrays.asList(resume.getString("gender.name"),
                resume.getString("folk.name"), resume.getString("politicalstatus.name"), resume.getString("marriagestatus.name"), resume.get("nativeplace")));
        // workunitposition is expected to join the unit 总公司, a department 财务部 and the position
        // 财务部经理 with no separator.
        assertEquals(Arrays.asList("总公司", "财务部经理", "总公司财务部财务部经理", 22L, "320100198005060011"), Arrays.asList(resume.get("workunit"),
                resume.get("position"), resume.get("workunitposition"), resume.getLong("adminorg_id"), resume.get("idnumber")));
        assertEquals(Arrays.asList("本科学士", "某大学经济系会计", "研究生", "某大学工商管理"), Arrays.asList(resume.get("ftdegree"),
                resume.get("ftcollegedeptmajor"), resume.get("inservicedegree"), resume.get("iscollegedeptmajor")));
        assertEquals(Arrays.asList("2005.08 某厂会计", "高级会计师", "英语、财务分析", date("1980-05-06")), Arrays.asList(resume.get("firstworktimeunit"),
                resume.get("dutytitle"), resume.get("langskill"), resume.get("birthday")));
        assertEquals(Arrays.asList("某大学经济系会计", "某大学工商管理"), column(resume, "learnentryentity", "collegedeptmajor"));
        // Work rows keep their order, with the first-work entry 某厂会计 coming first.
        assertEquals(Arrays.asList("某厂会计", "总公司财务部财务部经理", "总公司财务部会计主管"), column(resume, "workentryentity", "unitname"));
        assertEquals(Arrays.asList("张小明"), column(resume, "familyentryentity", "familymembername"));
        assertEquals(managerYears(), resume.get("manpostservicelen"));
        assertNotNull(resume.getDate("businessupdatetime"));

        DynamicObject leftResume = resumeOf(2);
        // Li holds only a status "2" tenure, so the resume takes that status and category, and the
        // manager length stays zero.
        assertEquals(Arrays.asList("2", 73L, BigDecimal.ZERO), Arrays.asList(leftResume.get("poststatus"),
                leftResume.getLong("cadrecategory_id"), leftResume.get("manpostservicelen")));
    }

    @Test
    void aRerunRefreshesTheExistingResumeButKeepsWhatTheUserSaved() {
        tenure(501, zhang, 11L, "1", 71);
        new CadreResumeInitTask().execute(RequestContext.get(), new HashMap<>());
        DynamicObject saved = resumeOf(1);
        // The resume is marked as user-saved, given an edited work unit and cleared of its update
        // stamp. The HR base record then changes gender and folk, and a second tenure is added.
        saved.set("usersaved", true);
        saved.set("workunit", "用户填写的单位");
        saved.set("businessupdatetime", null);
        Store.save(saved);
        Store.query("hrpi_pernontsprop").forEach(base -> {
            base.set("gender", named("hbss_sex", 1040, "女"));
            base.set("folk", named("hbss_folk", 42, "回族"));
            Store.save(base);
        });
        tenure(502, zhang, 11L, "2", 72);

        new CadreResumeInitTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject resume = resumeOf(1);
        // The primary key is the same, so the rerun updated the existing resume instead of
        // inserting one.
        assertEquals(saved.getPkValue(), resume.getPkValue());
        // After the rerun, gender follows the HR change. Folk, the user's work unit, the category
        // from tenure 501 and the empty business update time are all kept.
        assertEquals(Arrays.asList("女", "汉族", "用户填写的单位", 71L), Arrays.asList(resume.getString("gender.name"),
                resume.getString("folk.name"), resume.get("workunit"), resume.getLong("cadrecategory_id")));
        assertNull(resume.get("businessupdatetime"));
    }

    @Test
    void managerLengthIsRecomputedForResumesInWorkAndStampsThoseNotSavedByAUser() {
        // Resume 101 is in work (status "1") and not user-saved; 102 is in work but user-saved;
        // 103 has left (status "2") with a stored length of 3.00.
        resume(101, zhang, "1", "总公司", "财务部经理");
        DynamicObject userSaved = resume(102, li, "1", "分公司", "总经理");
        userSaved.set("usersaved", true);
        save(userSaved);
        DynamicObject left = resume(103, person(3, "E003", "王强"), "2", "总公司", "会计");
        left.set("manpostservicelen", new BigDecimal("3.00"));
        save(left);

        new CadreResumeManagerLenTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject inWork = Store.load("cadm_resume", 101L);
        // Only resume 101 is recomputed and stamped with modifier 1 and a business update time.
        // Resume 102 keeps 0.00 with no modify time, and 103 keeps 3.00.
        assertEquals(managerYears(), inWork.get("manpostservicelen"));
        assertEquals(1L, inWork.getLong("modifier_id"));
        assertNotNull(inWork.getDate("businessupdatetime"));
        DynamicObject kept = Store.load("cadm_resume", 102L);
        assertEquals(BigDecimal.ZERO.setScale(2), kept.get("manpostservicelen"));
        assertNull(kept.getDate("modifytime"));
        assertEquals(new BigDecimal("3.00"), Store.load("cadm_resume", 103L).get("manpostservicelen"));
    }
}
