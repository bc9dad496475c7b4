/*
 * Builds the cadre resume fixtures and saves each record through NominateData.save, so the store
 * already holds them when a resume form opens. The cadre method loads an already saved person by
 * id and attaches family, education, previous work, two posts and the personal property records to
 * that same object. It relies on post for the posts and on date for every date field. Entry rows
 * from row are only built, not saved; they have to be added to a saved parent's collection.
 */
package kd.tdc.cadm.formplugin.web;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

/** Cadre resume test data: resumes and one cadre's HR (hrpi_*) data, put in the store through the host's save. */
public final class ResumeData {
    public static final String UPDATE = "4715a0df000000ac";

    private ResumeData() {
    }

    /**
     * A new SimpleDateFormat is made on each call, so no formatter is shared between tests. Its
     * default lenient parsing rolls an out-of-range text such as "2005-13-01" over to 2006-01-01.
     * Unparseable text becomes an unchecked IllegalArgumentException carrying that text, so
     * fixture code needs no throws clause.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Each call also saves the gender reference with id 1030 again.
     */
    public static DynamicObject resume(long id, DynamicObject person, String postStatus, String workUnit, String position) {
        return save(object("cadm_resume", "id", id, "person", person, "gender", named("hbss_sex", 1030, "男"),
                "poststatus", postStatus, "workunit", workUnit, "position", position));
    }

    /** Entry row values of a resume or a form, as field -> value. */
    public static DynamicObject row(String entry, Object... keyValues) {
        // Only builds the object with the given field values; nothing is saved until the row sits
        // in a saved parent.
        return object(entry, keyValues);
    }

    /** HR data of the cadre: family (with a spouse), education, previous work, posts, base, region, ID card, skills. */
    public static DynamicObject cadre(long personId) {
        // The person must already be in the store, for example from NominateData.person, because
        // cadre does not create it.
        DynamicObject person = Store.load("hrpi_person", personId);
        // One political-status object is shared by the child's family row and the region record
        // below.
        DynamicObject party = named("hbss_politicalstatus", 5, "群众");
        save(object("hrpi_familymemb", "person", person, "familymembship", named("hbss_familymembship", 1010, "配偶"), "name", "刘芳"));
        save(object("hrpi_familymemb", "person", person, "familymembship", named("hbss_familymembship", 1020, "子女"),
                "name", "张小明", "birthday", date("2008-03-01"), "politicalstatus", party, "workunit", "某中学"));
        DynamicObject school = named("hbss_school", 7, "某大学");
        save(object("hrpi_pereduexp", "person", person, "graduateschool", school, "collegedepartment", "经济系", "major", "会计",
                "education", named("hbss_education", 8, "本科"), "degree", "学士", "edunature", named("hbss_edunature", 1010, "全日制"),
                "ishighestdegree", true, "admissiondate", date("2001-09-01"), "gradutiondate", date("2005-07-01"), "graduation", "毕业"));
        save(object("hrpi_pereduexp", "person", person, "graduateschool", school, "major", "工商管理", "education", "研究生",
                "edunature", named("hbss_edunature", 1020, "在职"), "ishighestdegree", true, "admissiondate", date("2015-09-01")));
        save(object("hrpi_preworkexp", "person", person, "unitname", "某厂", "position", "会计", "startdate", date("2005-08-01"),
                "enddate", date("2009-12-31")));
        // The non-primary post from 2012 is saved before the primary managerial post from 2010, so
        // the store order differs from the start-date order.
        post(person, save(object("hbpm_position", "id", 32L, "name", "会计主管")), false, "2012-01-01");
        post(person, save(object("hbpm_position", "id", 31L, "name", "财务部经理", "ismanage", true)), true, "2010-01-01");
        save(object("hrpi_pernontsprop", "person", person, "gender", named("hbss_sex", 1030, "男"), "folk", named("hbss_folk", 41, "汉族"),
                "birthday", date("1980-05-06"), "servicelen", 20));
        save(object("hrpi_perregion", "person", person, "nativeplace", "江苏南京", "politicalstatus", party));
        save(object("hrpi_pertsprop", "person", person, "marriagestatus", named("hbss_marriagestatus", 61, "已婚")));
        // The credential type is a raw long id rather than a referenced object.
        save(object("hrpi_percre", "person", person, "credentialstype", 1010L, "number", "320100198005060011"));
        save(object("hrpi_perprotitle", "person", person, "professional", "高级会计师", "ishigh", true));
        save(object("hrpi_languageskills", "person", person, "language", "英语"));
        save(object("hrpi_rsmproskl", "person", person, "skill", "财务分析"));
        return person;
    }

    /** A post of the person in 总公司 财务部 from the start date with no end (2999-12-31). */
    public static DynamicObject post(DynamicObject person, DynamicObject position, boolean primary, String start) {
        return save(object("hrpi_empposorgrel", "person", person, "company", named("bos_org", 21, "总公司"),
                "adminorg", named("bos_adminorg", 22, "财务部"), "apositiontype", "1", "position", position,
                "isprimary", primary, "startdate", date(start), "enddate", date("2999-12-31")));
    }
}
