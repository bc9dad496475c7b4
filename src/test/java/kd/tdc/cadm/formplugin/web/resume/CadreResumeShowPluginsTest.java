/*
 * Tests the pop-ups that show a cadre's latest family, education and work data beside the saved
 * resume and can copy that data over the resume entries. fillStore saves resume 101 for the cadre
 * of person 1 with one old family row and one old work row. Each pop-up's "entryentity" therefore
 * shows these old rows, while "entryentitynew" shows rows built from the latest data. resumeForm
 * opens the resume bill in a given status, and popup opens a child form with personId 1. The tests
 * cover the cover operations, the right and status rules that hide "usedata", and the
 * cancelled-data-right guard.
 */
package kd.tdc.cadm.formplugin.web.resume;

import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.ResumeData.cadre;
import static kd.tdc.cadm.formplugin.web.ResumeData.date;
import static kd.tdc.cadm.formplugin.web.ResumeData.resume;
import static kd.tdc.cadm.formplugin.web.ResumeData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.ResumeData;

class CadreResumeShowPluginsTest {

    @BeforeEach
    void fillStore() {
        Store.clear();
        // cadre is given the id of person 1, which ties the resume to the person whose latest data
        // the pop-ups load.
        DynamicObject resume = resume(101, cadre(person(1, "E001", "张伟").getLong("id")), "1", "总公司", "财务部经理");
        resume.getDynamicObjectCollection("familyentryentity").add(row("familyentryentity", "familymembername", "旧成员"));
        resume.getDynamicObjectCollection("workentryentity").add(row("workentryentity", "unitname", "旧单位"));
        save(resume);
    }

    private static FormView resumeForm(OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_resume");
        parameter.setPkId(101L);
        parameter.setStatus(status);
        return FormView.open(parameter);
    }

    private static FormView popup(FormView resumeForm, String formId) {
        return HostSupport.showChild(resumeForm, new HostSupport.Recorder(), formId, Collections.singletonMap("personId", 1L));
    }

    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> {
            Object value = row.get(field);
            // Base data values are reduced to their "name" so that expectations can be plain
            // strings. Dates, booleans and text pass through unchanged.
            return value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value;
        }).collect(Collectors.toList());
    }

    @Test
    void familyShowsTheLatestMembersWithoutTheSpouseAndACoverConfirmedWithYesReplacesTheResumeEntry() {
        HostSupport.grant("cadm_resume", ResumeData.UPDATE);
        FormView resumeForm = resumeForm(OperationStatus.EDIT);
        FormView family = popup(resumeForm, "cadm_resumefamily");
        assertEquals(Collections.singletonList("旧成员"), column(family, "entryentity", "familymembername"));
        assertEquals(Collections.singletonList("子女"), column(family, "entryentitynew", "familymembshipnew"));
        assertEquals(Arrays.asList(date("2008-03-01"), "群众", "某中学"), Arrays.asList(column(family, "entryentitynew", "familybirthdaynew").get(0),
                column(family, "entryentitynew", "familypoliticalstatusnew").get(0), column(family, "entryentitynew", "familyworkunitpositionnew").get(0)));
        // "usedata" is visible here because the update right is granted and the resume is in edit
        // status. The last three tests each break one of these conditions.
        assertEquals(Boolean.TRUE, family.getControlState("usedata", "visible"));

        // The cover runs twice. Answering No must leave the resume's family entry as it was, and
        // only the Yes answer replaces it, so two identical confirmations are recorded.
        family.invokeOperation("familycover");
        family.answerConfirm(MessageBoxResult.No);
        assertEquals(Collections.singletonList("旧成员"), column(resumeForm, "familyentryentity", "familymembername"));

        family.invokeOperation("familycover");
        family.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Collections.nCopies(2, "confirm: 将用最新数据覆盖履历中的数据，是否继续？"), family.getMessages());
        assertEquals(Collections.singletonList("张小明"), column(resumeForm, "familyentryentity", "familymembername"));
        assertEquals(Collections.singletonList("子女"), column(resumeForm, "familyentryentity", "familymembship"));
    }

    @Test
    void educationParsesTheDatesComposesSchoolAndMajorAndMarksAnOpenEndAsToNow() {
        FormView learn = popup(resumeForm(OperationStatus.EDIT), "cadm_resumelearn");
        assertEquals(Arrays.asList(date("2001-09-01"), date("2015-09-01")), column(learn, "entryentitynew", "admissiondatenew"));
        assertEquals(Arrays.asList("某大学经济系会计", "某大学工商管理"), column(learn, "entryentitynew", "collegedeptmajornew"));
        assertEquals(Arrays.asList(date("2005-07-01"), date("2999-12-31")), column(learn, "entryentitynew", "gradutiondatenew"));
        // The 2999-12-31 graduation date stays in the data field. The show field is null and the
        // to-now flag is true instead, which is how an open end is marked.
        assertEquals(Arrays.asList(date("2005-07-01"), null), column(learn, "entryentitynew", "gradutiondateshownew"));
        assertEquals(Arrays.asList(false, true), column(learn, "entryentitynew", "learntonowselectnew"));
    }

    @Test
    void workListsThePreviousJobsThenThePostsEachByStartDate() {
        FormView work = popup(resumeForm(OperationStatus.EDIT), "cadm_resumework");
        assertEquals(Collections.singletonList("旧单位"), column(work, "entryentity", "unitname"));
        // The previous job comes first and the posts follow, each group ordered by start date, as
        // the dates 2005-08-01, 2010-01-01 and 2012-01-01 show.
        assertEquals(Arrays.asList("某厂会计", "总公司财务部财务部经理", "总公司财务部会计主管"), column(work, "entryentitynew", "unitnamenew"));
        assertEquals(Arrays.asList(date("2005-08-01"), date("2010-01-01"), date("2012-01-01")), column(work, "entryentitynew", "startdatenew"));
        // Only the two post rows carry the to-now flag.
        assertEquals(Arrays.asList(false, true, true), column(work, "entryentitynew", "worktonowselectnew"));
    }

    @Test
    void withoutTheUpdateRightUseDataIsHiddenAndACoverIsRefused() {
        FormView work = popup(resumeForm(OperationStatus.EDIT), "cadm_resumework");
        assertEquals(Boolean.FALSE, work.getControlState("usedata", "visible"));

        // Without the update right the cover is refused: invokeOperation yields null, and the
        // error is recorded instead of a confirmation.
        assertNull(work.invokeOperation("workcover"));
        assertEquals(Collections.singletonList("error: 没有干部履历的修改权限。"), work.getMessages());
    }

    @Test
    void aResumeShownForViewingHidesUseData() {
        HostSupport.grant("cadm_resume", ResumeData.UPDATE);
        FormView family = popup(resumeForm(OperationStatus.VIEW), "cadm_resumefamily");
        assertEquals(Boolean.FALSE, family.getControlState("usedata", "visible"));
    }

    @Test
    void aCancelledDataRightStopsTheCoverWithAConfirmationThatCoversNothing() {
        HostSupport.grant("cadm_resume", ResumeData.UPDATE);
        FormView resumeForm = resumeForm(OperationStatus.EDIT);
        // The flag is set on the resume form's show parameter before the pop-up opens. The
        // confirmation then reports the changed right, and even answering Yes leaves the old
        // member in place.
        resumeForm.getFormShowParameter().setCancelDataRight(true);
        FormView family = popup(resumeForm, "cadm_resumefamily");

        assertNull(family.invokeOperation("familycover"));
        family.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("confirm: 你的权限已发生变更，无法继续操作。"), family.getMessages());
        assertEquals(Collections.singletonList("旧成员"), column(resumeForm, "familyentryentity", "familymembername"));
    }
}
