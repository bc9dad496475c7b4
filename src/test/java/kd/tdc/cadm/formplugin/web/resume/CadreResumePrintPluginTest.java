/*
 * Drives CadreResumePrintPlugin the way the print engine would. fillStore saves resume 101 with
 * learning and work rows, a marriage status with the remarried flag and two dates, and also
 * creates a bare resume 102. print builds the plug-in's extension parameter through
 * PrintFormService for one resume id and raises a CustomDataLoadEvent for a named data source. It
 * then flattens each returned row into "key=value" pairs joined by spaces, so the assertions
 * compare plain strings.
 */
package kd.tdc.cadm.formplugin.web.resume;

import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.ResumeData.date;
import static kd.tdc.cadm.formplugin.web.ResumeData.resume;
import static kd.tdc.cadm.formplugin.web.ResumeData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.formservice.PrintFormService;

/** The test plays the print engine: it hands the plug-in the print parameters of one resume and asks for each data source. */
class CadreResumePrintPluginTest {

    @BeforeEach
    void fillStore() {
        // Clearing the store first means each test sees only the two resumes made here, with
        // nothing left over from another test class.
        Store.clear();
        DynamicObject resume = resume(101, person(1, "E001", "张伟"), "1", "总公司", "财务部经理");
        // The second learning row ends on 2999-12-31, which the learn test expects to print as
        // "至今". The first row gives a closed period for contrast.
        resume.getDynamicObjectCollection("learnentryentity").addAll(Arrays.asList(
                row("learnentryentity", "admissiondate", date("2001-09-01"), "gradutiondate", date("2005-07-01"),
                        "collegedeptmajor", "某大学经济系", "graduation", "毕业", "learnreterence", "王某"),
                row("learnentryentity", "admissiondate", date("2015-09-01"), "gradutiondate", date("2999-12-31"), "collegedeptmajor", "某大学")));
        // The first work row has no start date, so its printed period begins with the dash alone:
        // "-2009年12月".
        resume.getDynamicObjectCollection("workentryentity").addAll(Arrays.asList(
                row("workentryentity", "enddate", date("2009-12-31"), "unitname", "某厂会计"),
                row("workentryentity", "startdate", date("2010-01-01"), "enddate", date("2999-12-31"), "unitname", "总公司财务部经理")));
        resume.set("marriagestatus", named("hbss_marriagestatus", 61, "已婚"));
        resume.set("repeatmarry", true);
        resume.set("editdate", date("2023-05-06"));
        resume.set("examinedate", date("2023-11-20"));
        // save runs only after the rows and fields are set. Resume 102 is left as created, with no
        // marriage status or dates, for the no-rows test.
        save(resume);
        resume(102, person(2, "E002", "李娜"), "1", "分公司", "总经理");
    }

    private static List<String> print(long resumeId, String dataSource) {
        CadreResumePrintPlugin plugin = new CadreResumePrintPlugin();
        // A single-element id list with form id "cadm_resume" makes the plug-in resolve exactly
        // one resume per call.
        plugin.setExtParam(new PrintFormService().createPdfExtParam(null, Collections.singletonList(resumeId), "cadm_resume"));
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(dataSource));
        plugin.loadCustomData(evt);
        // field.getValue().getValue() unwraps each cell, so a field the resume never filled shows
        // as "null" in the joined text, as in the second learning row.
        return evt.getCustomDataRows().stream().map(row -> row.entrySet().stream()
                .map(field -> field.getKey() + "=" + field.getValue().getValue()).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    @Test
    void learnAndWorkRowsPrintTheirPeriodsWithToNowForAnOpenEnd() {
        assertEquals(Arrays.asList("startEnd=2001年09月-2005年07月 college=某大学经济系 gradution=毕业 reference=王某",
                "startEnd=2015年09月-至今 college=某大学 gradution=null reference=null"), print(101, "learn"));
        assertEquals(Arrays.asList("startEnd=-2009年12月 unitname=某厂会计 reference=null",
                "startEnd=2010年01月-至今 unitname=总公司财务部经理 reference=null"), print(101, "work"));
    }

    @Test
    void marriageWithTheRemarriedMarkAndTheWriteAndApproveDatesSplitIntoYearMonthDay() {
        assertEquals(Collections.singletonList("marrystatusdesc=已婚（再婚）"), print(101, "marrystatus"));
        assertEquals(Collections.singletonList("writeyearstr=2023 writemonthstr=05 writedatestr=06"), print(101, "writedate"));
        assertEquals(Collections.singletonList("approveyearstr=2023 approvemonthstr=11 approvedatestr=20"), print(101, "approvedate"));
    }

    @Test
    void aResumeWithoutMarriageOrDatesAndAnUnknownSourceGiveNoRows() {
        assertEquals(Collections.emptyList(), print(102, "marrystatus"));
        assertEquals(Collections.emptyList(), print(102, "writedate"));
        assertEquals(Collections.emptyList(), print(102, "approvedate"));
        // An unknown data source name gives no rows even on the fully filled resume.
        assertEquals(Collections.emptyList(), print(101, "photo"));
    }
}
