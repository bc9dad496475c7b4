/*
 * Tests the review bill edit form and the open checks on its list. fillReviews builds four review
 * bills on two nominations: 41 in review with four cooperator rows, 42 to review, 43 untriggered
 * and 44 handled by another user. Each cooperator row of bill 41 is also saved as a help bill
 * linked to history record 90, and the list test class reuses this data. open shows a bill in a
 * given status, and visible reads the visibility of several controls at once. The tests cover
 * opening and the rebuilt cooperator rows, starting review through a dialog, and urging a
 * cooperator with its throttle and staleness checks.
 */
package kd.tdc.cadm.formplugin.web.review;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.ActivityData.DAY;
import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.ActivityData.lastShown;
import static kd.tdc.cadm.formplugin.web.ActivityData.shown;
import static kd.tdc.cadm.formplugin.web.ActivityData.user;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;

class ReviewBillEditTest {
    static final long[] ME = {1L};

    /** Review 41 in review with four cooperators (waiting, agreed, discarded, deferred), 42 to review, 43 untriggered, 44 not mine. */
    static void fillReviews() {
        Store.clear();
        user(1, "刘洋", "U001");
        user(2, "王芳", "U002");
        DynamicObject zhang = NominateData.bill(11, "1", person(1, "E001", "张伟"), "1", "B");
        DynamicObject li = NominateData.bill(12, "1", person(2, "E002", "李娜"), "1", "B");
        // Each row holds id, cooperation status, result, comment and time taken. Nulls mark a
        // cooperator that has not answered.
        Object[][] coops = {{411L, "1", null, null, null}, {412L, "2", "1", "同意", new BigDecimal("0.8")},
                {413L, "3", null, null, null}, {414L, "2", "3", "待补充材料", new BigDecimal("2.0")}};
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (Object[] coop : coops) {
            long id = (Long) coop[0];
            DynamicObject cooperater = user(id, "协办人" + id, "U" + id);
            // coopcreatetime is set a day and a half back (3 * DAY / 2), which the edit test
            // expects to show as an elapsed time of 1.5 on the waiting row.
            entry.add(object("cooperateentry", "id", id, "cooperater", cooperater, "coopstatus", coop[1], "revresult", coop[2],
                    "revcomment", coop[3], "cooptaketime", coop[4], "coopcreatetime", new Date(System.currentTimeMillis() - 3 * DAY / 2),
                    "entrynominatebill", zhang, "coopsla", "3"));
            // The help bill repeats the row's status and answer and gets a deal time only when a
            // result exists. The history round and the urge checks read these stored bills.
            save(object("cadm_reviewhelpbill", "id", id, "review", object("cadm_reviewbill", "id", 41L), "cooperater", cooperater,
                    "coopstatus", coop[1], "revresult", coop[2], "revcomment", coop[3], "hisrevrecord", 90L,
                    "coopdealtime", coop[2] == null ? null : new Date(), "person", zhang.get("person"), "nominatebill", zhang));
        }
        bill("cadm_reviewbill", 41, zhang, ME, "reviewstatus", "2", "coopcomprate", "50%", "cooperateentry", entry);
        bill("cadm_reviewbill", 42, li, ME, "reviewstatus", "1");
        bill("cadm_reviewbill", 43, li, ME, "reviewstatus", "0");
        bill("cadm_reviewbill", 44, li, new long[]{2}, "reviewstatus", "1");
    }

    @BeforeEach
    void fillStore() {
        fillReviews();
    }

    private static FormView open(long pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pk);
        parameter.setStatus(status);
        return HostSupport.open(parameter, "cadm_reviewbill", emptyMap());
    }

    private static List<Object> visible(FormView view, String... keys) {
        return Arrays.stream(keys).map(key -> view.getControlState(key, "visible")).collect(Collectors.toList());
    }

    @Test
    void opensForHandlersAndRebuildsTheCooperatorRowsWithElapsedTimeResultsUrgeLinkAndCounts() {
        ListView list = (ListView) HostSupport.open(new BillShowParameter(), "cadm_reviewbill_list", emptyMap());
        list.showBill(43L);
        list.showBill(44L);
        // Bill 99 was never saved and gets the same stale-link error as the untriggered bill 43,
        // while bill 44 fails on the handling right.
        list.showBill(99L);
        assertEquals(Arrays.asList("error: 当前单据状态已发生变更，您的访问链接已失效。", "error: 你没有当前单据的处理权限，请联系管理员。",
                "error: 当前单据状态已发生变更，您的访问链接已失效。"), list.getMessages());

        FormView review = open(41, OperationStatus.EDIT);
        assertEquals("评议记录-张伟", review.getFormShowParameter().getCaption());
        List<String> rows = review.getModel().getEntryEntity("coopershowentry").stream().map(row -> row.getPkValue() + " "
                + row.getLong("cooperatershow.id") + " " + row.get("showresultshow") + " " + row.get("showcommentshow") + " "
                + row.get("showtimeshow") + " " + row.get("urgeshow")).collect(Collectors.toList());
        // The discarded, unanswered row 413 is not shown. Only the waiting row 411 gets the urge
        // link, and the answered rows show result, comment and time taken.
        assertEquals(Arrays.asList("411 411   1.5 催办", "412 412 1 同意 0.8 ", "414 414 3 待补充材料 2.0 "), rows);
        // The statistic counts one agreed answer and one deferred answer. coopcomprate is shown as
        // saved.
        assertEquals(Arrays.asList("同意 1 不同意 0 缓议 1", "50%"), Arrays.asList(review.getModel().getValue("statisticrate"), review.getModel().getValue("coopcomprate")));
        assertEquals(Arrays.asList(true, true, true, true, false), visible(review, "urge", "urgeshow", "viewhistory", "advconap", "flexpanebanklap"));
        // Rebuilding the shown rows on open must not mark the model as changed.
        assertEquals(false, ((AbstractFormDataModel) review.getModel()).isDataChanged());
        // In view status both urge controls are hidden.
        assertEquals(Arrays.asList(false, false), visible(open(41, OperationStatus.VIEW), "urge", "urgeshow"));

        FormView toReview = open(42, OperationStatus.EDIT);
        // Bill 42 has not started review, so only the not-started panel is visible.
        assertEquals(Arrays.asList(false, false, false, true, false), visible(toReview, "urge", "viewhistory", "advconap", "nonstartexamflex", "nodataimage"));
    }

    /**
     * answer imitates the dialog finishing: it returns isClose and failedIds, then closes so that
     * the parent's close callback runs.
     */
    private static void answer(FormView dialog, Object failedIds) {
        Map<String, Object> result = new HashMap<>();
        result.put("isClose", Boolean.TRUE);
        result.put("failedIds", failedIds);
        dialog.returnDataToParent(result);
        dialog.close();
    }

    @Test
    void startReviewOpensTheDialogAndReportsItsResultThenSubmitRefreshesAndHistoryOpens() {
        FormView review = open(42, OperationStatus.EDIT);
        review.invokeOperation("donothing_areview");
        FormView dialog = lastShown(review);
        assertEquals(Arrays.asList("cadm_areview", Collections.singletonList(42L)),
                Arrays.asList(dialog.getFormShowParameter().getFormId(), dialog.getFormShowParameter().getCustomParam("ids")));
        // There are three rounds. An empty failed set reports success, a set containing "42"
        // reports the state change, and closing without returning data only logs the cancel. That
        // is why there are two messages but three log entries.
        answer(dialog, Collections.emptySet());
        review.invokeOperation("donothing_areview");
        answer(lastShown(review), Collections.singleton("42"));
        review.invokeOperation("donothing_areview");
        lastShown(review).close();
        assertEquals(Arrays.asList("success: 发起评议成功。", "error: 当前单据状态已发生变更，请重新打开页面。"), review.getMessages());
        assertEquals(Arrays.asList("发起评议成功。", "当前单据状态已发生变更，请重新打开页面。", "评议已取消。"),
                Store.query("bos_oplog").stream().map(log -> log.getString("message")).collect(Collectors.toList()));

        // The stored status is changed behind the form, so submit must reload it, and urge becomes
        // visible once the status is "2".
        DynamicObject started = Store.load("cadm_reviewbill", 42L);
        started.set("reviewstatus", "2");
        Store.save(started);
        review.invokeOperation("submit");
        assertEquals(Arrays.asList("2", true), Arrays.asList(review.getModel().getValue("reviewstatus"), review.getControlState("urge", "visible")));

        review.invokeOperation("viewhistory");
        assertEquals(42L, shown(review, "cadm_reviewhisdynamic").getFormShowParameter().getCustomParam("review"));
    }

    @Test
    void urgeSendsTheMessageWithTheLinkOnceInThirtyMinutesWhileBillAndRowAreUnchanged() {
        FormView review = open(41, OperationStatus.EDIT);
        EntryGrid grid = review.getControl("coopershowentry");
        // The first click on row 0 sends one message to cooperator 411 with a link to its help
        // bill. It stamps sendtime on the help bill, on the bill's entry row and on the shown row,
        // without marking the model as changed.
        grid.hyperLinkClick("urgeshow", 0);
        DynamicObject message = Store.query("bos_message").get(0);
        assertEquals(Arrays.asList(411L, "http://localhost:8080/index.html?formId=cadm_reviewhelpbill&formPkId=411", "cadm_cb", 11L),
                Arrays.asList(message.get("receiver"), message.get("contenturl"), message.get("template"), message.get("nominatebill")));
        assertNotNull(Store.load("cadm_reviewhelpbill", 411L).getDate("sendtime"));
        assertNotNull(Store.load("cadm_reviewbill", 41L).getDynamicObjectCollection("cooperateentry").get(0).getDate("sendtime"));
        assertNotNull(review.getModel().getEntryRowEntity("coopershowentry", 0).getDate("sendshowtime"));
        assertEquals(false, ((AbstractFormDataModel) review.getModel()).isDataChanged());

        // A second click within thirty minutes sends nothing and answers with a tip giving the
        // remaining wait, so bos_message still holds one message.
        grid.hyperLinkClick("urgeshow", 0);
        assertEquals("success: 催办成功。", review.getMessages().get(0));
        assertTrue(review.getMessages().get(1).startsWith("tip: 该协办已发送催办消息，再次发送还需等待29分"), review.getMessages().get(1));
        assertEquals(1, Store.query("bos_message").size());

        // stale is opened before the store changes. First the help bill's status changes, then the
        // bill's status changes, and each click meets the same error and sends nothing.
        FormView stale = open(41, OperationStatus.EDIT);
        DynamicObject help = Store.load("cadm_reviewhelpbill", 411L);
        help.set("coopstatus", "2");
        Store.save(help);
        ((EntryGrid) stale.getControl("coopershowentry")).hyperLinkClick("urgeshow", 0);
        DynamicObject bill = Store.load("cadm_reviewbill", 41L);
        bill.set("reviewstatus", "1");
        Store.save(bill);
        ((EntryGrid) stale.getControl("coopershowentry")).hyperLinkClick("urgeshow", 0);
        assertEquals(Collections.nCopies(2, "error: 当前单据状态已发生变更，请重新打开页面。"), stale.getMessages());
        assertEquals(1, Store.query("bos_message").size());
    }
}
