/*
 * Exercises the appointment-issue list and bill forms against the in-memory Store. fillStore seeds
 * nominate bills and issue bills with varying statuses and handlers, then opens the list view that
 * the list tests drive. Each test selects rows, invokes a list operation, answers the dialog that
 * operation showed (found through lastShown), and reloads bills from Store to check what was
 * written. The print test replaces the PrintServiceHelper engine with a lambda, so it can check
 * the preview and download URLs and the parameters passed to printing.
 */
package kd.tdc.cadm.formplugin.web.issue;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.ActivityData.lastShown;
import static kd.tdc.cadm.formplugin.web.ActivityData.usersAndCodeRules;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;

class IssueBillListTest {
    /**
     * Handler id array for the bills meant to be visible; bill 34 uses {2} instead and is expected
     * to stay out of the list.
     */
    private static final long[] ME = {1L};
    private ListView list;

    @BeforeEach
    void fillStore() {
        // Users and code rules are seeded first, because the batch numbers QF009 and QF010 read
        // later come from the rule set up here.
        usersAndCodeRules();
        DynamicObject zhang = NominateData.bill(11, "1", person(1, "E001", "张伟"), "1", "B");
        zhang.set("djob", named("hbjm_job", 801, "财务主管"));
        // Saved again after djob is set, so the stored nominate bill that bill 31 points to
        // carries the post the list shows.
        save(zhang);
        DynamicObject li = NominateData.bill(12, "1", person(2, "E002", "李娜"), "1", "B");
        // Bills 31 to 36 each differ from the visible ones in one way, and each of these is
        // expected to be filtered out: status "0" (33), handler 2 only (34), and a nominate bill
        // whose fourth argument is "0" instead of "1" (35).
        bill("cadm_appointissue", 31, zhang, ME, "issuestatus", "1");
        // Only bill 32 gets an issuetime, Date(0), which the print test later expects among the
        // print parameters.
        bill("cadm_appointissue", 32, li, ME, "issuestatus", "2", "issuetime", new Date(0));
        bill("cadm_appointissue", 33, li, ME, "issuestatus", "0");
        bill("cadm_appointissue", 34, li, new long[]{2}, "issuestatus", "1");
        bill("cadm_appointissue", 35, NominateData.bill(13, "1", person(3, "E003", "王强"), "0", "B"), ME, "issuestatus", "1");
        bill("cadm_appointissue", 36, li, ME, "issuestatus", "1");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cadm_appointissue");
        // The list is opened after all bills are stored, so its first load sees every one of them.
        list = (ListView) HostSupport.open(parameter, "cadm_appointissue_list", emptyMap());
    }

    @Test
    void showsTheUsersIssueBillsWithThePlannedDeparturePostAndRejectsThem() {
        // The expected order puts the two status-"1" bills first, the higher id 36 ahead of 31,
        // then the status-"2" bill 32; bills 33 to 35 are absent.
        assertEquals(Arrays.asList(36L, 31L, 32L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
        // Row 1 is bill 31, whose nominate bill had djob set in fillStore.
        assertEquals("财务主管", list.getRows().get(1).get("nominatebill.dposition.name"));

        list.select(31L, 36L);
        list.invokeOperation("reject");
        FormView dialog = lastShown(list);
        dialog.getModel().setValue("details", "文件有误");
        // Confirming the reject dialog with a reason moves both selected bills to status "0",
        // which the list excludes, so after the refresh only 32 remains.
        dialog.click("btnok");

        assertEquals(Arrays.asList("0", "0"), Arrays.asList(Store.load("cadm_appointissue", 31L).getString("issuestatus"),
                Store.load("cadm_appointissue", 36L).getString("issuestatus")));
        assertEquals(Collections.singletonList(32L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
    }

    @Test
    void batchIssueNeedsEveryBillToBeIssuedThenIssuesThemFromTheDialog() {
        list.select(31L, 32L);
        list.invokeOperation("batchsubmit");
        // The whole batch is refused because 32 already has status "2", and afterwards the store
        // holds exactly one operation-log record.
        assertEquals(Collections.singletonList("error: 操作失败。仅可操作签发状态为“待签发”的数据。"), list.getMessages());
        assertEquals(1, Store.query("bos_oplog").size());

        list.select(31L, 36L);
        // With both selected bills at status "1", the dialog opens carrying the code rule's next
        // number and the selected ids in selection order.
        list.invokeOperation("batchsubmit");
        FormView dialog = lastShown(list);
        assertEquals("cadm_batchissuedlg", dialog.getFormShowParameter().getFormId());
        assertEquals("QF009", dialog.getFormShowParameter().getCustomParam("issuebatchnum"));
        assertEquals(Arrays.asList(31L, 36L), Arrays.asList((Object[]) dialog.getFormShowParameter().getCustomParam("ids")));
        java.util.Map<String, Object> issued = new java.util.HashMap<>();
        issued.put("issuebatchnum", "QF009");
        issued.put("issueoptions", "同意签发");
        // Returning the batch number and options to the parent is what writes the bills; close
        // then ends the dialog.
        dialog.returnDataToParent(issued);
        dialog.close();

        for (long id : new long[] {31, 36}) {
            DynamicObject bill = Store.load("cadm_appointissue", id);
            assertEquals(Arrays.asList("2", "QF009", "同意签发", "刘洋"), Arrays.asList(bill.getString("issuestatus"),
                    bill.getString("issuebatchnum"), bill.getString("issueoptions"), bill.getString("issuehandler.name")));
        }
        // The rule now yields QF010, which shows that issuing consumed QF009 rather than only
        // previewing it.
        assertEquals("QF010", CodeRuleServiceHelper.readNumber("cadm_appointissue", null, "1"));
    }

    @Test
    void theIssueBillPreviewsOrDownloadsItsDatedNoticeOrAsksForTheFile() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(32L);
        FormView bill = HostSupport.open(parameter, "cadm_appointissue", emptyMap());
        // Without an appnoticedoc value, preview only shows a tip and opens nothing.
        bill.click("filepreview");
        assertEquals(Collections.singletonList("tip: 请选择“任命通知文件”。"), bill.getMessages());

        List<Map<String, Object>> printJobs = new ArrayList<>();
        PrintServiceHelper.setEngine((formId, templateId, extParam) -> {
            printJobs.add(extParam);
            return "file:///tmp/" + formId + "-" + templateId + ".pdf";
        });
        bill.getModel().setValue("appnoticedoc", save(object("bos_printtpl", "id", 72L)).getPkValue());
        bill.click("filepreview");
        bill.click("filedownload");
        // Preview opens bos_printpreview with that URL as src, while download hands the same URL
        // to getDownloads.
        assertEquals(Arrays.asList("bos_printpreview", "file:///tmp/cadm_appointissue-72.pdf"), Arrays.asList(
                lastShown(bill).getFormShowParameter().getFormId(), lastShown(bill).getFormShowParameter().getCustomParam("src")));
        assertEquals(Collections.singletonList("file:///tmp/cadm_appointissue-72.pdf"), bill.getDownloads());
        // The first recorded job comes from the preview; it names the entity, the single id 32 as
        // a list, and the issuetime seeded for bill 32.
        assertEquals(Arrays.asList("cadm_appointissue", Collections.singletonList(32L), new Date(0)), Arrays.asList(
                printJobs.get(0).get("entity"), printJobs.get(0).get("ids"), printJobs.get(0).get("issuetime")));
    }
}
