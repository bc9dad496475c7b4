/*
 * Checks the guards of the resume print dialog that must stop a print before it happens. fillStore
 * saves two resumes and installs a print engine that copies every extension parameter it receives
 * into printed, so an empty map proves that no print ran. dialog opens "cadm_resumeprint" as a
 * child of a given parent, with both ids and a print mode. list opens the resume list with or
 * without the cancel-data-right flag. Each test clicks OK and asserts that the dialog stays open
 * with exactly one message.
 */
package kd.tdc.cadm.formplugin.web.resume;

import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.ResumeData.resume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.tdc.cadm.formplugin.web.HostSupport;

class CadreResumePrintWindowPluginTest {
    private final Map<String, Object> printed = new HashMap<>();
    private final HostSupport.Recorder recorder = new HostSupport.Recorder();

    @BeforeEach
    void fillStore() {
        Store.clear();
        resume(101, person(1, "E001", "张伟"), "1", "总公司", "财务部经理");
        resume(102, person(2, "E002", "李娜"), "1", "分公司", "总经理");
        // The engine is installed before any dialog opens, so any print call would land in
        // printed. The returned path is never read.
        PrintServiceHelper.setEngine((formId, templateId, extParam) -> {
            printed.putAll(extParam);
            return "file:///tmp/resume.pdf";
        });
    }

    private FormView dialog(FormView parent) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", Arrays.asList(101L, 102L));
        FormView dialog = HostSupport.showChild(parent, recorder, "cadm_resumeprint", params);
        dialog.getModel().setValue("printmode", 88L);
        return dialog;
    }

    private static ListView list(boolean cancelDataRight) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCancelDataRight(cancelDataRight);
        return (ListView) HostSupport.open(parameter, "cadm_resume_list", Collections.emptyMap());
    }

    @Test
    void withoutPrintPermissionTheDialogStaysOpen() {
        // No right is granted here, so clicking OK meets the missing print right, and the error
        // message is the only output.
        FormView dialog = dialog(list(false));
        dialog.click("btnok");

        assertFalse(dialog.isClosed());
        assertEquals(Collections.singletonList("error: 没有干部履历的打印权限。"), dialog.getMessages());
        assertTrue(printed.isEmpty());
    }

    @Test
    void aDataRightCancelledOnTheListAboveTheResumeBlocksPrintingWithAConfirmation() {
        // The print right is granted, so the block comes from the cancelled data right alone. The
        // dialog's parent is the bill shown from a list opened with that flag set, and the answer
        // is a confirmation rather than an error.
        HostSupport.grant("cadm_resume", "print");
        ListView list = list(true);
        list.showBill(101L);
        FormView dialog = dialog(list.getShownForms().get(0));
        dialog.click("btnok");

        assertFalse(dialog.isClosed());
        assertEquals(Collections.singletonList("confirm: 你的权限已发生变更，无法继续操作。"), dialog.getMessages());
        assertTrue(printed.isEmpty());
    }
}
