/*
 * Drives the nominate-bill list and the pages it opens. fillStore clears the Store and seeds five
 * bills, and each test opens the list, selects rows and invokes an operation. When every selected
 * bill passes, the operation goes straight to a dialog or acts at once. When only some pass, it
 * opens a confirm page with counts and an Excel report, which excel reads back; when none pass, it
 * only shows an error. Results are checked by reloading bills from Store, and lastShown fetches
 * whatever form was opened last.
 */
package kd.tdc.cadm.formplugin.web.nominate;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.NominateData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.NominateData.tenure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

public class NominateListPluginTest {
    private ListView list;

    @BeforeEach
    void fillStore() {
        // Clearing first keeps bills written by other tests, such as bill 16, out of this test's
        // list.
        Store.clear();
        DynamicObject finance = named("hbpm_position", 901, "财务部经理");
        DynamicObject zhang = person(1, "E001", "张伟");
        DynamicObject bill11 = bill(11, "1", zhang, "1", "A");
        // Only bill 11 gets a dismissal tenure and a dposition, both pointing at the same post, so
        // it alone shows a dismissposition.
        bill11.set("dismisstenure", tenure(501, zhang, null, "1", finance));
        bill11.set("dposition", finance);
        save(bill11);
        // Bills made by bill(...) without save still appear in the expected list, so bill(...)
        // stores them itself.
        bill(12, "1", person(2, "E002", "李娜"), "0", "B");
        // Bill 13 differs only in its second argument, "2", and is expected never to appear in the
        // default list.
        bill(13, "2", person(3, "E003", "王强"), "1", "A");
        bill(14, "1", person(4, "E004", "赵敏"), "1", "B");
        // Bill 15 has the fourth argument "3", which the report later labels as terminated; the
        // refusal tests rely on it.
        bill(15, "1", person(5, "E005", "孙丽"), "3", "B");
    }

    private ListView open(Map<String, Object> params) {
        return (ListView) HostSupport.open(new FormShowParameter(), "cadm_nominatebill_list", params);
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    private static String status(long billId) {
        return Store.load("cadm_nominatebill", billId).getString("appointstatus");
    }

    /**
     * Takes the most recently shown child form; with no shown forms, get(-1) throws, so call this
     * only after something was opened.
     */
    private static FormView lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /**
     * Opens the report through the file URI in the confirm page's excelurl parameter and returns
     * the first sheet as rows of cell strings; getStringCellValue throws on numeric cells, so each
     * cell read must hold text.
     */
    public static List<List<String>> excel(FormView confirmPage) throws Exception {
        String url = (String) confirmPage.getFormShowParameter().getCustomParam("excelurl");
        // Try-with-resources closes both the stream and the workbook, even when reading fails.
        try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            List<List<String>> rows = new ArrayList<>();
            sheet.forEach(row -> {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            });
            return rows;
        }
    }

    @Test
    void showsAppointmentBillsByStatusThenNewestWithTheirDismissalPost() {
        list = open(emptyMap());
        // The expected order groups bills by appointstatus, "0" then "1" then "3", with the higher
        // id 14 before 11 inside the "1" group; bill 13 is absent.
        assertEquals(Arrays.asList(12L, 14L, 11L, 15L), ids(list));
        assertEquals("财务部经理", list.getRows().get(2).get("dismissposition"));
        // Bill 12 has no dismissal tenure, so its cell is null rather than empty text.
        assertNull(list.getRows().get(0).get("dismissposition"));
    }

    @Test
    void aDepartureMessagePrefillsPersonAndStatusFiltersAndTheTerminationReason() {
        Map<String, Object> params = new HashMap<>();
        // A departure message filters the list to the given person; the map is reused below with
        // new values for a second open.
        params.put("dataSource", "departMsg");
        params.put("personNumber", "E001");
        params.put("personName", "张伟");
        list = open(params);
        assertEquals(singletonIds(11L), ids(list));

        list.select(11L);
        list.invokeOperation("terminate");
        // The termination dialog is prefilled with the person's name followed by the fixed
        // departed text.
        assertEquals("张伟已离职。", lastShown(list).getModel().getValue("textedittitle"));

        // With withdrawDepartMsg, the filter finds bill 15 for E005 even though that bill is
        // already terminated.
        params.put("dataSource", "withdrawDepartMsg");
        params.put("personNumber", "E005");
        params.put("personName", "孙丽");
        assertEquals(singletonIds(15L), ids(open(params)));
    }

    /**
     * Returns a mutable list; assertEquals still matches ids, because List equality compares only
     * the elements.
     */
    private static List<Object> singletonIds(Long id) {
        return new ArrayList<>(Arrays.asList(id));
    }

    @Test
    void newFromTheListHandsTheApplyTypeToTheBill() {
        list = open(emptyMap());
        list.invokeOperation("tblquicknew");

        BillShowParameter opened = (BillShowParameter) lastShown(list).getFormShowParameter();
        assertEquals("cadm_nominatebill", opened.getFormId());
        assertNull(opened.getPkId());
        // The operation key itself reaches the new bill as applytype, and no pk is set, so the
        // bill opens empty.
        assertEquals("tblquicknew", opened.getCustomParam("applytype"));
    }

    @Test
    void batchTerminateWhenAllPassAsksTheReasonAndTerminatesThem() {
        list = open(emptyMap());
        list.select(11L, 14L);
        list.invokeOperation("terminate");
        FormView dialog = lastShown(list);
        // Both bills have appointstatus "1" and pass, so the reason dialog opens directly, with no
        // confirm page.
        assertEquals("cadm_termination", dialog.getFormShowParameter().getFormId());

        dialog.getModel().setValue("textedittitle", "机构调整");
        // Running donothing_termination hands the reason back to the list, which writes status "3"
        // and the reason to each bill, refreshes the row in place and clears the selection.
        dialog.invokeOperation("donothing_termination");

        assertEquals(Arrays.asList("3", "3"), Arrays.asList(status(11), status(14)));
        assertEquals("机构调整", Store.load("cadm_nominatebill", 14L).getString("terminatereason"));
        assertEquals("3", list.getRows().stream().filter(r -> r.get("id").equals(14L)).findFirst().get().get("appointstatus"));
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void batchTerminateWhenSomeFailConfirmsWithExcelThenTerminatesOnlyThePassingOnes() throws Exception {
        list = open(emptyMap());
        list.select(11L, 15L);
        list.invokeOperation("terminate");
        FormView page = lastShown(list);
        // Bill 11 passes and bill 15 fails, so the page shows the total of 2, with 1 passing and 1
        // failing, and carries the Excel report.
        assertEquals("共选择2条数据，其中：", page.getControlState("allnumlbl", "text"));
        assertEquals("1", page.getControlState("fitnumlbl", "text"));
        assertEquals("1", page.getControlState("nofitnumlbl", "text"));
        List<List<String>> rows = excel(page);
        assertEquals(Arrays.asList("单据编号", "姓名", "工号", "拟任岗位", "任免状态", "是否可终止任免", "不可终止任免的原因"), rows.get(0));
        // The failing row holds the bill number, an empty proposed post, the terminated label,
        // "否", and a reason built from the bill number.
        assertEquals(Arrays.asList("RM-15", "孙丽", "E005", "", "已终止", "否", "单据RM-15的任免状态为“已终止”，不能终止任免。"),
                rows.stream().filter(r -> r.get(0).equals("RM-15")).findFirst().get());

        // On this page the reason goes into details, not textedittitle, and confirming terminates
        // only the passing bill 11.
        page.getModel().setValue("details", "编制收紧");
        page.click("btnok");

        assertEquals("3", status(11));
        assertEquals("编制收紧", Store.load("cadm_nominatebill", 11L).getString("terminatereason"));
        // Bill 15 is left alone and gets no reason.
        assertNull(Store.load("cadm_nominatebill", 15L).getString("terminatereason"));
    }

    @Test
    void batchTerminateRefusedForEveryBillShowsWhy() {
        list = open(emptyMap());
        list.select(15L);
        list.invokeOperation("terminate");

        // With no passing bill, no page or dialog opens and only the error is shown.
        assertEquals(Arrays.asList("error: 单据RM-15的任免状态为“已终止”，不能终止任免。"), list.getMessages());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void aSingleBillIsTerminatedFromItsOwnPage() {
        list = open(emptyMap());
        list.showBill(14L);
        FormView bill = lastShown(list);
        // Terminating from the bill page uses the same dialog; afterwards both the stored bill and
        // the open page's model read "3".
        bill.invokeOperation("terminate");
        FormView dialog = lastShown(bill);
        dialog.getModel().setValue("textedittitle", "本人申请");
        dialog.invokeOperation("donothing_termination");

        assertEquals("3", status(14));
        assertEquals("3", bill.getModel().getValue("appointstatus"));

        list.showBill(15L);
        FormView refused = lastShown(list);
        refused.invokeOperation("terminate");
        // Bill 15 is refused on its own page with the same error as in the list.
        assertTrue(refused.getShownForms().isEmpty());
        assertEquals(Arrays.asList("error: 单据RM-15的任免状态为“已终止”，不能终止任免。"), refused.getMessages());
    }

    @Test
    void batchUnsubmitConfirmsAsksTheReasonAndUnsubmits() {
        // Unsubmit needs the revocation permission, which is granted before the list opens.
        HostSupport.grant("cadm_nominatebill", "revocation");
        list = open(emptyMap());
        list.select(12L, 14L);
        list.invokeOperation("unsubmit");
        // Answering No ends the operation without opening anything.
        list.answerConfirm(MessageBoxResult.No);
        assertTrue(list.getShownForms().isEmpty());
        list.invokeOperation("unsubmit");
        // The second confirm is at index 1 because the first confirm's message stays in the list.
        assertEquals("confirm: 确认撤回选中的2张单据？", list.getMessages().get(1));

        list.answerConfirm(MessageBoxResult.Yes);
        FormView card = lastShown(list);
        card.getModel().setValue("textedittitle", "材料有误");
        // Confirming the card withdraws both bills, leaving nominatestatus "A" and the entered
        // reason on each.
        card.click("btnok");

        for (long id : new long[] {12, 14}) {
            assertEquals("A", Store.load("cadm_nominatebill", id).getString("nominatestatus"));
            assertEquals("材料有误", Store.load("cadm_nominatebill", id).getString("withdrawreason"));
        }
    }

    @Test
    void batchUnsubmitWhenSomeFailUnsubmitsOnlyTheSubmittedOnes() {
        HostSupport.grant("cadm_nominatebill", "revocation");
        list = open(emptyMap());
        list.select(11L, 14L);
        // Bill 11 was created with "A" as its last argument and fails the check, so a confirm page
        // opens instead of the card, and the reason comes from details.
        list.invokeOperation("unsubmit");
        FormView page = lastShown(list);
        page.getModel().setValue("details", "重新提交");
        page.click("btnok");

        assertEquals("A", Store.load("cadm_nominatebill", 14L).getString("nominatestatus"));
        assertEquals("重新提交", Store.load("cadm_nominatebill", 14L).getString("withdrawreason"));
        assertNull(Store.load("cadm_nominatebill", 11L).getString("withdrawreason"));
    }

    @Test
    void batchDeleteDeletesWhenAllPassAndOtherwiseConfirmsFirst() throws Exception {
        list = open(emptyMap());
        list.select(11L);
        // A bill that passes the delete check is deleted at once, with no page, and the list
        // reloads without it.
        list.invokeOperation("listdelete");
        assertNull(Store.load("cadm_nominatebill", 11L));
        assertEquals(Arrays.asList(12L, 14L, 15L), ids(list));

        // Bill 16 is stored directly with nominatestatus "A", like bill 11, while bill 14 with "B"
        // is expected to fail.
        Store.save(HostSupport.object("cadm_nominatebill", "id", 16L, "billno", "RM-16", "applykind", "1", "nominatestatus", "A"));
        list.select(16L, 14L);
        list.invokeOperation("listdelete");
        FormView page = lastShown(list);
        // The page warns that the deletion cannot be undone, and the report's sixth header names
        // the deletable-flag column.
        assertEquals("操作成功后，已选中的数据将被删除且不可撤回，确认继续？", page.getControlState("finallbl", "text"));
        assertEquals("是否可删除", excel(page).get(0).get(5));
        page.click("btnok");

        assertNull(Store.load("cadm_nominatebill", 16L));
        // Only 16 is deleted; 14 remains with its status unchanged.
        assertEquals("B", Store.load("cadm_nominatebill", 14L).getString("nominatestatus"));
    }

    @Test
    void exportsAZipOfApprovalForms() throws Exception {
        list = open(emptyMap());
        list.select(11L, 14L);
        list.invokeOperation("exportappoint");
        List<String> entries = new ArrayList<>();
        // The download is a file URI to a zip, and its entries are read in stored order.
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(URI.create(list.getDownloads().get(0)))))) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // There is one entry per selected bill, named with the person's name, an underscore and
        // the number plus an .lrmx extension, in selection order.
        assertEquals(Arrays.asList("张伟_E001.lrmx", "赵敏_E004.lrmx"), entries);
    }
}
