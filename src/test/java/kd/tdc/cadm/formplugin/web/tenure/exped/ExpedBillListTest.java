/*
 * Drives the exped bill list against the store that TenureData fills. Each test opens the list
 * with open, selects rows and invokes list operations. It then checks the forms the list showed,
 * the messages it recorded and the status fields in the store. lastShown returns the newest child
 * form, so it has to be read right after the operation that opened it. The tests cover finishing
 * and stopping a bill, filtering the list by departure-message parameters, the one-row and status
 * checks on finish and stop, and a start that is cancelled or has no usable plan.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.tdc.cadm.formplugin.web.TenureData;

class ExpedBillListTest {

    @BeforeEach
    void fillStore() {
        TenureData.fill();
    }

    private static ListView open(Map<String, Object> params) {
        return (ListView) HostSupport.open(new FormShowParameter(), "cadm_expedbill_list", params);
    }

    /**
     * Builds the parameters a departure message carries. The dataSource value selects the kind of
     * message, and the tests use departMsg and withdrawDepartMsg with different persons.
     */
    private static Map<String, Object> departMsg(String dataSource, String number, String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataSource", dataSource);
        params.put("personNumber", number);
        params.put("personName", name);
        return params;
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    private static FormView lastShown(FormView view) {
        // Assumes at least one form has been shown; with none, the index is -1 and get throws.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    private static String status(String entity, long id, String field) {
        return Store.load(entity, id).getString(field);
    }

    @Test
    void finishingTheSelectedBillCompletesItAndItsTenureAndEndsItsPendingCoops() {
        ListView list = open(new HashMap<>());
        assertEquals(Arrays.asList(701L, 702L, 703L), ids(list));
        list.select(701L);

        list.invokeOperation("donothing_finishexped");
        FormView finish = lastShown(list);
        assertEquals("cadm_finishexped", finish.getFormShowParameter().getFormId());
        // The ratio shows as a dash because no coop ratio is stored for this bill here;
        // FinishExpedPluginTest shows 50% once one is stored.
        assertEquals("本次考察协作完成率为-，确定结束本次考察吗？结束后不可撤销。", finish.getModel().getValue("ratiotxt"));
        finish.getModel().setValue("expedresult", "合格");
        finish.invokeOperation("donothing_confirm");

        assertTrue(finish.isClosed());
        assertEquals(Arrays.asList("3", "合格", "3"), Arrays.asList(status("cadm_expedbill", 701, "expedstatus"),
                status("cadm_expedbill", 701, "expedresult"), status("cadm_tenure", 501, "expedstatus")));
        // The three coop bills of bill 701 end with the different statuses 3, 2 and 4, so
        // finishing does not write one value over every coop bill.
        assertEquals(Arrays.asList("3", "2", "4"), Arrays.asList(status("cadm_expedcooperate", 801, "coopstatus"),
                status("cadm_expedcooperate", 802, "coopstatus"), status("cadm_expedcooperate", 803, "coopstatus")));
        assertEquals(Collections.singletonList("success: 考察已完成。"), list.getMessages());
        assertEquals("3", list.getRows().get(0).get("expedstatus"));
    }

    @Test
    void fromADepartureMessageTheListShowsThatPersonsBillsInExaminationAndStopsWithTheDefaultReason() {
        ListView list = open(departMsg("departMsg", "E001", "张伟"));
        // With a departure message only 701 is listed, while a second list opened with the
        // withdraw source and another person lists only 702.
        assertEquals(Collections.singletonList(701L), ids(list));
        assertEquals(Arrays.asList(702L), ids(open(departMsg("withdrawDepartMsg", "E002", "李娜"))));
        list.select(701L);

        list.invokeOperation("donothing_stopexped");
        FormView stop = lastShown(list);
        assertEquals("张伟", stop.getControlState("name", "text"));
        assertEquals("张伟已离职。", stop.getModel().getValue("terminatereason"));
        stop.invokeOperation("donothing_confirm");

        DynamicObject bill = Store.load("cadm_expedbill", 701L);
        assertEquals(Arrays.asList("4", "张伟已离职。", "4"), Arrays.asList(bill.getString("expedstatus"),
                bill.getString("terminatereason"), status("cadm_tenure", 501, "expedstatus")));
        assertEquals(Collections.singletonList("success: 考察已终止。"), list.getMessages());
        // After the stop, the departure-filtered list no longer shows 701, so the list refreshes
        // and its filter takes the bill's new status into account.
        assertEquals(Collections.emptyList(), ids(list));
    }

    @Test
    void finishAndStopNeedOneBillToBeExaminedOrInExamination() {
        ListView list = open(new HashMap<>());
        // Selecting two rows fails the one-row check before any status check. With 703 selected,
        // finish and stop each fail their own status check, and none of the three calls opens a
        // form.
        list.select(701L, 702L);
        list.invokeOperation("donothing_finishexped");
        list.select(703L);
        list.invokeOperation("donothing_finishexped");
        list.invokeOperation("donothing_stopexped");

        assertEquals(Arrays.asList("error: 操作失败。一次只能操作一行数据。", "error: 操作失败。仅可操作考察状态为“待启动/考察中”的数据。",
                "error: 操作失败。仅可终止考察状态为“待启动/考察中”的数据。"), list.getMessages());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void aCancelledStartCreatesNoBillAndWithoutAUsablePlanNothingOpens() {
        ListView list = open(new HashMap<>());
        list.invokeOperation("donothing_exped");
        FormView bill = lastShown(list);
        // Person 3 and tenure 503 are set on the new bill before starting. Closing the start
        // dialog without confirming leaves the store with only the three bills it had.
        bill.getModel().setValue("person", 3L);
        bill.getModel().setValue("tenure", 503L);
        bill.invokeOperation("donothing_startexped");
        lastShown(bill).close();
        // Disabling plan 61 and deleting plan 62 leaves no usable plan, so the second start only
        // posts a tip. The one shown form is the bill from the first call.
        DynamicObject plan = Store.load("cadm_examplan", 61L);
        plan.set("enable", "0");
        Store.save(plan);
        Store.delete("cadm_examplan", 62L);
        list.invokeOperation("donothing_exped");

        assertEquals(3, Store.query("cadm_expedbill").size());
        assertEquals(Collections.singletonList("tip: 没有可用的考察方案，请先维护考察方案。"), list.getMessages());
        assertEquals(1, list.getShownForms().size());
    }
}
