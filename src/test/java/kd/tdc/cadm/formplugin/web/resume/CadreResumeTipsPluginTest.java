/*
 * Tests the tips form shown beside a resume field. It displays the person's latest value for that
 * field and can hand the value back to the resume. tips opens resume 101 and registers the shared
 * recorder as the resume's view. It then shows "cadm_resumetips" with the field as the open
 * style's target key and a close callback to the recorder, and returns the shown child. Returned
 * data is read from recorder.closed in closing order.
 */
package kd.tdc.cadm.formplugin.web.resume;

import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.ResumeData.cadre;
import static kd.tdc.cadm.formplugin.web.ResumeData.date;
import static kd.tdc.cadm.formplugin.web.ResumeData.resume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.ResumeData;

class CadreResumeTipsPluginTest {
    private final HostSupport.Recorder recorder = new HostSupport.Recorder();

    @BeforeEach
    void fillStore() {
        Store.clear();
        resume(101, cadre(person(1, "E001", "张伟").getLong("id")), "1", "总公司", "财务部经理");
    }

    /** The resume form shows the tips next to the clicked field. */
    private FormView tips(String field) {
        BillShowParameter resume = new BillShowParameter();
        resume.setFormId("cadm_resume");
        resume.setPkId(101L);
        FormView resumeForm = FormView.open(resume);
        // The recorder must know the resume view before showForm is called, because the "tips"
        // close callback is delivered through it.
        recorder.setView(resumeForm);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cadm_resumetips");
        // The target key is how the tips form learns which field was clicked. The tests use
        // "birthday", "folk" and "formername".
        parameter.getOpenStyle().setTargetKey(field);
        parameter.setCloseCallBack(new CloseCallBack(recorder, "tips"));
        resumeForm.showForm(parameter);
        return resumeForm.getShownForms().get(0);
    }

    @Test
    void showsTheLatestBirthdayAndUseNewDataReturnsTheDateToTheResume() {
        HostSupport.grant("cadm_resume", ResumeData.UPDATE);
        FormView tips = tips("birthday");
        // A date is shown as year, month and day text, but the value handed back is the Date
        // itself.
        assertEquals("1980年05月06日", tips.getControlState("newdata", "text"));

        tips.invokeOperation("usenewdata");
        assertTrue(tips.isClosed());
        assertEquals(Collections.singletonMap("birthday", date("1980-05-06")), recorder.closed.get(0).getReturnData());
    }

    @Test
    void aBaseDataFieldReturnsItsIdAndAnEmptyFieldShowsADashAndReturnsNothing() {
        HostSupport.grant("cadm_resume", ResumeData.UPDATE);
        FormView folk = tips("folk");
        assertEquals("汉族", folk.getControlState("newdata", "text"));
        folk.invokeOperation("usenewdata");
        // For base data the text shows the name, but the returned value is the id, 41 here.
        assertEquals(Collections.singletonMap("folk", 41L), recorder.closed.get(0).getReturnData());

        FormView formerName = tips("formername");
        // An empty latest value shows "-" and returns an empty string under the field key, at
        // index 1 because it is the second tips form closed.
        assertEquals("-", formerName.getControlState("newdata", "text"));
        formerName.invokeOperation("usenewdata");
        assertEquals(Collections.singletonMap("formername", ""), recorder.closed.get(1).getReturnData());
    }

    @Test
    void withoutTheUpdateRightUseNewDataIsHiddenAndBlocked() {
        FormView tips = tips("birthday");
        assertEquals(Boolean.FALSE, tips.getControlState("usenewdata", "visible"));

        // Without the update right the button is hidden, and invoking it anyway leaves the form
        // open with an error.
        tips.invokeOperation("usenewdata");
        assertFalse(tips.isClosed());
        assertEquals(Collections.singletonList("error: 没有干部履历的修改权限。"), tips.getMessages());
    }
}
