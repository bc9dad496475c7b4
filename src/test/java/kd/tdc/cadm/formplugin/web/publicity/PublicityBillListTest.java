/*
 * Exercises the publicity bill list form against an in-memory store. Each test starts from the
 * bills that fillStore saves and the list view it opens, drives list operations through selection
 * and invokeOperation, answers any window or dialog the list shows, and reads statuses, numbers
 * and messages back from the store and the view. Publishing takes two steps, opening the publish
 * window and returning its data to the list, and the startPublish and publish helpers keep these
 * apart so a test can change the store in between.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.ActivityData.DAY;
import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.ActivityData.lastShown;
import static kd.tdc.cadm.formplugin.web.ActivityData.usersAndCodeRules;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;
import kd.tdc.cadm.formplugin.web.nominate.NominateListPluginTest;

class PublicityBillListTest {
    /**
     * Triggering user ids given to most bills; bills 24 and 25 use user 2 instead and stay out of
     * the list.
     */
    private static final long[] ME = {1L};
    private ListView list;

    @BeforeEach
    void fillStore() {
        usersAndCodeRules();
        DynamicObject zhang = NominateData.bill(11, "1", person(1, "E001", "张伟"), "1", "B");
        // Position type "2" with a job set gives the list's departure-post column its value, which
        // the first row shows as 财务主管.
        zhang.set("positiontype", "2");
        zhang.set("djob", named("hbjm_job", 801, "财务主管"));
        save(zhang);
        DynamicObject li = NominateData.bill(12, "1", person(2, "E002", "李娜"), "1", "B");
        // Bills 21 to 28 cover statuses "0", "1", "2", "3", "4" and "6"; 22, 25 and 26 share batch
        // GSPC0003, which the withdraw test handles as one batch.
        bill("cadm_publicity", 21, zhang, ME, "pubstatus", "1", "pubbatchnum", "");
        bill("cadm_publicity", 22, li, ME, "pubstatus", "4", "pubbatchnum", "GSPC0003");
        bill("cadm_publicity", 23, li, ME, "pubstatus", "0", "pubbatchnum", "");
        bill("cadm_publicity", 24, li, new long[]{2}, "pubstatus", "1", "pubbatchnum", "");
        bill("cadm_publicity", 25, li, new long[]{2}, "pubstatus", "3", "pubbatchnum", "GSPC0003");
        bill("cadm_publicity", 26, li, ME, "pubstatus", "6", "pubbatchnum", "GSPC0003");
        // Built on a nomination whose fourth argument is "0"; though its status is "1", the list
        // leaves it out.
        bill("cadm_publicity", 27, NominateData.bill(13, "1", person(3, "E003", "王强"), "0", "B"), ME, "pubstatus", "1");
        // Bill 28 carries a print template and an instruction, which the publish window receives
        // as its pubfile and pubinstruction parameters.
        bill("cadm_publicity", 28, li, ME, "pubstatus", "2", "pubbatchnum", "", "pubfile", save(object("bos_printtpl", "id", 71L)),
                "pubinstruction", "重新公示");
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_publicity_list", emptyMap());
    }

    /**
     * Reloads from the store on each call, so a test sees what the operations saved and not a
     * stale object.
     */
    private static String status(long pk) {
        return Store.load("cadm_publicity", pk).getString("pubstatus");
    }

    private static List<String> logs() {
        return Store.query("bos_oplog").stream().map(log -> log.getString("message")).collect(Collectors.toList());
    }

    @Test
    void showsTheUsersTriggeredBillsOfAppointingNominationsByStatusWithThePlannedDeparturePost() {
        assertEquals(Arrays.asList(21L, 28L, 22L, 26L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
        assertEquals("财务主管", list.getRows().get(0).get("nominatebill.dposition.name"));
        assertEquals("E001", list.getRows().get(0).get("person.number"));
    }

    private FormView startPublish(Object... pks) {
        list.select(pks);
        list.invokeOperation("donothing_publicity_list");
        return lastShown(list);
    }

    /**
     * Sends back the window's own parameters plus isClose and a five-day span starting startDays
     * from now, so startDays 3 gives a start of now+3 days and an end of now+8 days; the data
     * reaches the list before the window closes.
     */
    private static void publish(FormView window, int startDays) {
        Map<String, Object> result = new HashMap<>(window.getFormShowParameter().getCustomParams());
        result.put("isClose", Boolean.TRUE);
        result.put("pubstartdate", new Date(System.currentTimeMillis() + startDays * DAY));
        result.put("pubenddate", new Date(System.currentTimeMillis() + (startDays + 5) * DAY));
        window.returnDataToParent(result);
        window.close();
    }

    @Test
    void batchPublishNeedsPublishableBillsThenFillsTheWindowAndPublishesWithPermission() {
        // Bill 22 has status "4", so the mixed selection is refused with one error and no window.
        list.select(21L, 22L);
        list.invokeOperation("donothing_publicity_list");
        assertEquals("error: 操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。", list.getMessages().get(0));
        assertEquals(0, list.getShownForms().size());

        // The window proposes the next batch and file numbers from the code rules and copies bill
        // 28's file id and instruction.
        FormView single = startPublish(28L);
        assertEquals(Arrays.asList("cadm_pubwindow", "GSPC0007", "GSWJ002", "71", "重新公示"), Arrays.asList(single.getFormShowParameter().getFormId(),
                single.getFormShowParameter().getCustomParam("pubbatchnum"), single.getFormShowParameter().getCustomParam("pubfilenum"),
                single.getFormShowParameter().getCustomParam("pubfile"), single.getFormShowParameter().getCustomParam("pubinstruction")));
        // Without the publicity permission the bill keeps status "2".
        publish(single, 0);
        assertEquals("2", status(28));
        HostSupport.grant("cadm_publicity", "publicity");
        // Publishing three days ahead sets status "3"; both bills get GSPC0007, the same batch
        // number the first window proposed.
        publish(startPublish(21L, 28L), 3);
        assertEquals(Arrays.asList("3", "3", "GSPC0007", "GSPC0007"), Arrays.asList(status(21), status(28),
                Store.load("cadm_publicity", 21L).getString("pubbatchnum"), Store.load("cadm_publicity", 28L).getString("pubbatchnum")));
        assertEquals("success: 公示成功。", list.getMessages().get(list.getMessages().size() - 1));
        // Both the refusal and the success are written to the operation log.
        assertTrue(logs().containsAll(Arrays.asList("操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。", "公示成功。")));
    }

    @Test
    void batchPublishReportsBillsChangedMeanwhileOneOrEach() {
        HostSupport.grant("cadm_publicity", "publicity");
        // Loaded before the window opens and saved with status "4" after it opens, so only the
        // check made at confirm time sees the change.
        DynamicObject publishedMeanwhile = Store.load("cadm_publicity", 28L);
        FormView window = startPublish(21L, 28L);
        publishedMeanwhile.set("pubstatus", "4");
        Store.save(publishedMeanwhile);
        // With a start date of today, bill 21 goes straight to "4" rather than the "3" that a
        // future start gives.
        publish(window, 0);
        assertEquals(Arrays.asList("4", "4"), Arrays.asList(status(21), status(28)));
        // A mixed outcome gives a summary error with counts, then one error per failed bill
        // prefixed with its number; only the summary reaches the log.
        assertEquals(Arrays.asList("error: 共2条单据，公示操作成功1条，失败1条。", "error: PU-28:操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。"),
                list.getMessages().subList(list.getMessages().size() - 2, list.getMessages().size()));
        assertEquals("共2条单据，公示操作成功1条，失败1条。", logs().get(logs().size() - 1));

        list.getMessages().clear();
        // A single failing bill gives the plain error without the count summary.
        publish(startPublish(21L), 0);
        assertEquals(Arrays.asList("error: 操作失败。仅可操作公示状态为“待公示/待重新公示”的数据。"), list.getMessages());
    }

    @Test
    void batchRejectAsksTheReasonWhenAllPassOrConfirmsWithExcelAndRejectsOnlyThePassingOnes() throws Exception {
        list.select(21L, 28L);
        // Both 21 and 28 pass, so the list asks only for the reason, in cadm_reject.
        list.invokeOperation("reject");
        FormView dialog = lastShown(list);
        assertEquals("cadm_reject", dialog.getFormShowParameter().getFormId());
        dialog.getModel().setValue("details", "材料不全");
        dialog.click("btnok");
        assertEquals(Arrays.asList("0", "0", "材料不全"), Arrays.asList(status(21), status(28), Store.load("cadm_publicity", 21L).getString("rejectreason")));
        // Rejected bills get status "0" and drop out of the refreshed list.
        assertEquals(Arrays.asList(22L, 26L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));

        bill("cadm_publicity", 29, Store.load("cadm_nominatebill", 11L), ME, "pubstatus", "1", "pubbatchnum", "");
        // Bill 22 is at "4" and 29 is at "1", so a confirmation with an Excel of results is shown
        // instead of the reason dialog.
        list.select(22L, 29L);
        list.invokeOperation("reject");
        FormView confirm = lastShown(list);
        List<List<String>> sheet = NominateListPluginTest.excel(confirm);
        // Columns read: 0 bill number, 1 name, 2 employee number, 8 status text, 9 whether it can
        // be rejected, 10 reason.
        assertEquals(Arrays.asList("PU-22", "李娜", "E002", "公示中", "否", "单据PU-22的公示状态为“公示中”，不能驳回。"),
                Arrays.asList(sheet.get(1).get(0), sheet.get(1).get(1), sheet.get(1).get(2), sheet.get(1).get(8), sheet.get(1).get(9), sheet.get(1).get(10)));
        assertEquals(Arrays.asList("PU-29", "E001", "是"), Arrays.asList(sheet.get(2).get(0), sheet.get(2).get(2), sheet.get(2).get(9)));
        confirm.getModel().setValue("details", "材料不全");
        confirm.click("btnok");
        // Only the passing bill 29 is rejected; 22 keeps "4".
        assertEquals(Arrays.asList("4", "0"), Arrays.asList(status(22), status(29)));
    }

    @Test
    void batchWithdrawTakesTheWholePublicityBatchAndWithdrawsThePassingBills() throws Exception {
        // Selecting 22 alone brings in every bill of its batch GSPC0003, including 25 of user 2.
        list.select(22L);
        list.invokeOperation("withdraw");
        FormView confirm = lastShown(list);
        List<List<String>> sheet = NominateListPluginTest.excel(confirm);
        assertEquals(Arrays.asList("是否可撤回", "PU-22 是", "PU-25 是", "PU-26 否"), Arrays.asList(sheet.get(0).get(9),
                sheet.get(1).get(0) + " " + sheet.get(1).get(9), sheet.get(2).get(0) + " " + sheet.get(2).get(9),
                sheet.get(3).get(0) + " " + sheet.get(3).get(9)));
        confirm.getModel().setValue("details", "批次有误");
        confirm.click("btnok");
        // 22 and 25 go back to "2"; 26, marked not withdrawable at status "6", is untouched, and
        // the selection is cleared afterwards.
        assertEquals(Arrays.asList("2", "2", "6"), Arrays.asList(status(22), status(25), status(26)));
        assertEquals("批次有误", Store.load("cadm_publicity", 25L).getString("withdrawreason"));
        assertTrue(list.getSelectedRows().isEmpty());
    }
}
