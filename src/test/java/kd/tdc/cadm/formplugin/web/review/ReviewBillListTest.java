/*
 * Tests the review bill list, its batch actions and two related forms. fillStore reuses the edit
 * test's reviews, adds bill 45 on a nomination created with "0" instead of "1", and opens the
 * list. ids reads the shown bill ids in row order. The tests cover which bills are listed,
 * starting review with its status check and per-bill failures, batch reject with its confirmation
 * sheet, one history round, and the help task list.
 */
package kd.tdc.cadm.formplugin.web.review;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.ActivityData.lastShown;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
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

class ReviewBillListTest {
    private ListView list;

    @BeforeEach
    void fillStore() {
        ReviewBillEditTest.fillReviews();
        bill("cadm_reviewbill", 45, NominateData.bill(13, "1", person(3, "E003", "王强"), "0", "B"), ReviewBillEditTest.ME, "reviewstatus", "1");
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_reviewbill_list", emptyMap());
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void showsTheUsersBillsToReviewOrInReviewAndStartsReviewForThemReportingEachFailure() {
        // Bill 42 is listed before 41. The untriggered 43, the other user's 44 and bill 45 are not
        // listed.
        assertEquals(Arrays.asList(42L, 41L), ids(list));

        // One selected bill outside the allowed statuses blocks the whole batch before any dialog
        // opens.
        list.select(41L, 43L);
        list.invokeOperation("donothing_areview_list");
        assertEquals("error: 操作失败。仅可操作评议状态为“待评议/评议中”的数据。", list.getMessages().get(0));
        assertEquals(0, list.getShownForms().size());

        list.select(41L, 42L);
        list.invokeOperation("donothing_areview_list");
        FormView dialog = lastShown(list);
        assertEquals(Arrays.asList(41L, 42L), dialog.getFormShowParameter().getCustomParam("ids"));
        Map<String, Object> result = new HashMap<>();
        result.put("isClose", Boolean.TRUE);
        // A failed id of 42 yields a summary of 2 in total, 1 succeeded and 1 failed, followed by
        // one line for the failed bill prefixed with its number.
        result.put("failedIds", Collections.singleton(42L));
        dialog.returnDataToParent(result);
        dialog.close();
        // subList(1, 3) skips the status error recorded earlier in the same message list.
        assertEquals(Arrays.asList("error: 共2条单据，发起评议操作成功1条，失败1条。", "error: RE-42:操作失败。仅可操作评议状态为“待评议/评议中”的数据。"),
                list.getMessages().subList(1, 3));
    }

    @Test
    void batchRejectConfirmsWithTheExcelOfEachBillAndRejectsThePassingOnes() throws Exception {
        list.select(41L, 43L);
        list.invokeOperation("reject");
        FormView confirm = lastShown(list);
        // Column 8 of the confirmation sheet holds the review status and column 9 whether the bill
        // passes, so bill 41 passes and bill 43 does not.
        List<List<String>> sheet = NominateListPluginTest.excel(confirm);
        assertEquals(Arrays.asList("评议状态", "RE-41 评议中 是", "RE-43 未触发 否"), Arrays.asList(sheet.get(0).get(8),
                sheet.get(1).get(0) + " " + sheet.get(1).get(8) + " " + sheet.get(1).get(9),
                sheet.get(2).get(0) + " " + sheet.get(2).get(8) + " " + sheet.get(2).get(9)));
        confirm.getModel().setValue("details", "退回重议");
        confirm.click("btnok");
        // Only the passing bill is rejected: its status returns to "0" with the typed reason, and
        // the refreshed list drops it.
        assertEquals(Arrays.asList("0", "退回重议"), Arrays.asList(Store.load("cadm_reviewbill", 41L).getString("reviewstatus"),
                Store.load("cadm_reviewbill", 41L).getString("rejectreason")));
        assertEquals(Collections.singletonList(42L), ids(list));
    }

    @Test
    void aHistoryRoundShowsEachCooperatorsAnswerUnlessWaitingOrDiscardedUnanswered() {
        // Every help bill in fillReviews was saved with history record 90, so all four cooperators
        // appear. The waiting row 411 and the discarded row 413 have null answers.
        FormView round = HostSupport.open(new FormShowParameter(), "cadm_reviewhelphis", Collections.singletonMap("pkId", 90L));
        List<String> rows = round.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("cooperater.id") + " "
                + row.get("coopstatus") + " " + row.get("revresult") + " " + row.get("revcomment")).collect(Collectors.toList());
        assertEquals(Arrays.asList("411 1 null null", "412 2 1 同意", "413 3 null null", "414 2 3 待补充材料"), rows);
    }

    @Test
    void theHelpTaskListShowsTheUsersTasksOfAppointingNominationsWithTheCooperator() {
        DynamicObject mine = object("cadm_reviewhelpbill", "id", 415L, "cooperater", Store.load("bos_user", 1L), "coopstatus", "1",
                "person", Store.load("hrpi_person", 1L), "nominatebill", Store.load("cadm_nominatebill", 11L));
        save(mine);
        // The same object is saved again under id 416 with nomination 13. Only 415 is listed, so
        // the task on nomination 13, created with "0", is left out.
        mine.set("id", 416L);
        mine.set("nominatebill", Store.load("cadm_nominatebill", 13L));
        save(mine);
        ListView tasks = (ListView) HostSupport.open(new FormShowParameter(), "cadm_reviewhelpbill_list", emptyMap());
        assertEquals(Collections.singletonList(415L), ids(tasks));
        // The cooperator cell joins the user's name and number with a space.
        assertEquals("刘洋 U001", tasks.getRows().get(0).get("cooperater.number"));
    }
}
