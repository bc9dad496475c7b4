/*
 * Exercises the cadre resume list. fillStore clears the store, saves four resumes, grants print
 * permission and replaces the print engine with a lambda that records each call and returns a
 * fixed file URL, then opens the list. Print tests select rows, run listprint and follow the
 * dialogs the list shows, reading the last shown form at each step.
 */
package kd.tdc.cadm.formplugin.web.resume;

import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.ResumeData.resume;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.nominate.NominateListPluginTest;

class CadreResumeListPluginTest {
    /**
     * One entry per engine call, holding the form id, the template id and the ids passed in
     * extParam.
     */
    private final List<String> printed = new ArrayList<>();
    private ListView list;

    @BeforeEach
    void fillStore() {
        Store.clear();
        resume(101, person(1, "E002", "张伟"), "1", "总公司", "财务部经理");
        resume(102, person(2, "E001", "李娜"), "2", "分公司", "总经理");
        // Resume 103 has no organisation and no position, which makes it the incomplete one.
        resume(103, person(3, "E003", "王强"), "1", null, null);
        resume(104, person(4, "E004", "赵敏"), "1", "总公司", "会计");
        HostSupport.grant("cadm_resume", "print");
        PrintServiceHelper.setEngine((formId, templateId, extParam) -> {
            printed.add(formId + " " + templateId + " " + extParam.get("ids"));
            return "file:///tmp/resume-" + templateId + ".pdf";
        });
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_resume_list", Collections.emptyMap());
    }

    private FormView lastShown() {
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void listsResumesByPostStatusThenPersonNumber() {
        // Status "1" comes before "2", and within a status rows follow person number: 101 (E002),
        // 103 (E003), 104 (E004), then 102 (E001) at status "2".
        assertEquals(Arrays.asList(101L, 103L, 104L, 102L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
    }

    @Test
    void batchPrintOpensThePrintDialogWithTheBillsAndPreviewsItsPdfInANewTab() {
        list.select(101L, 104L);
        list.invokeOperation("listprint");
        FormView dialog = lastShown();
        assertEquals("cadm_resumeprint", dialog.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(101L, 104L), dialog.getFormShowParameter().getCustomParam("id"));

        // Template 77 picked in the dialog is the template id the engine receives, and the file it
        // returns becomes the preview's src.
        dialog.getModel().setValue("printmode", 77L);
        dialog.click("btnok");

        FormView preview = lastShown();
        assertEquals(Arrays.asList("cadm_resume 77 [101, 104]"), printed);
        assertEquals("bos_printpreview", preview.getFormShowParameter().getFormId());
        assertEquals("file:///tmp/resume-77.pdf", preview.getFormShowParameter().getCustomParam("src"));
        assertEquals(ShowType.MainNewTabPage, preview.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void moreThanTenResumesAreRefusedWithOneError() {
        // Eleven ids are refused on their count alone; 105 to 111 are not even saved.
        list.select(101L, 102L, 103L, 104L, 105L, 106L, 107L, 108L, 109L, 110L, 111L);
        list.invokeOperation("listprint");
        assertEquals(Collections.singletonList("error: 操作失败。一次最多可打印10份履历。"), list.getMessages());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void incompleteResumesAreListedInTheConfirmationAndOnlyTheRestArePrinted() throws Exception {
        list.select(101L, 103L, 104L);
        list.invokeOperation("listprint");
        FormView confirm = lastShown();
        // nofitnumlbl holds the count of failing resumes, here "1" for 103.
        assertEquals("1", confirm.getFormShowParameter().getCustomParam("nofitnumlbl"));
        List<List<String>> excel = NominateListPluginTest.excel(confirm);
        // Row 2 is 王强 with empty organisation and position, "否" and the reason; row 1, resume 101,
        // is marked "是".
        assertEquals(Arrays.asList("王强", "E003", "男", "", "", "否", "王强的履历信息不完整。"), excel.get(2));
        assertEquals("是", excel.get(1).get(5));

        // Confirming moves on to the print dialog with only the passing ids 101 and 104.
        confirm.click("btnok");
        assertEquals(Arrays.asList(101L, 104L), lastShown().getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void whenEveryResumeIsIncompleteNothingOpensAndTheReasonsShow() {
        // Resume 105 lacks a position, so both selected resumes fail and each reason shows as its
        // own error, in selection order.
        resume(105, person(5, "E005", "孙丽"), "1", "总公司", null);
        list.select(103L, 105L);
        list.invokeOperation("listprint");
        assertTrue(list.getShownForms().isEmpty());
        assertEquals(Arrays.asList("error: 王强的履历信息不完整。", "error: 孙丽的履历信息不完整。"), list.getMessages());
    }
}
