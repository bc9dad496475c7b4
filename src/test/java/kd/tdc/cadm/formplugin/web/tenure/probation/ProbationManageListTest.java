/*
 * Drives the probation list through the confirm, finish and stop dialogs it opens. The setup adds
 * tenure 504 for person 3, and a copy of 501 saved as 505 with its pre-positive date ten days from
 * now. apply selects one tenure, runs donothing_apply, sets the operation and then the other
 * fields in pairs, and confirms. fields and lastShown read back the stored tenure and the newest
 * shown form. The tests check the list order, the stored status, dates and record for each
 * outcome, the one-row and status checks, and the bill that finish and stop act on.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.TenureData.daysFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.TenureData;

class ProbationManageListTest {
    private ListView list;

    @BeforeEach
    void fillStore() {
        TenureData.fill();
        // This tenure is saved with only a person and tenurestatus 1, and the expected list leaves
        // it out.
        save(object("cadm_tenure", "id", 504L, "person", Store.load("hrpi_person", 3L), "tenurestatus", "1"));
        DynamicObject earlier = Store.load("cadm_tenure", 501L);
        // Changing the id before saving stores a second tenure, and 501 stays in the list, so it
        // is not overwritten.
        earlier.set("id", 505L);
        earlier.set("prepositivedate", daysFromNow(10));
        save(earlier);
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_probation_list", new HashMap<>());
    }

    private static FormView lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The user applies the probation outcome to the tenure in the confirm dialog the list opens. */
    private FormView apply(long tenureId, String operation, Object... fieldValues) {
        list.select(tenureId);
        list.invokeOperation("donothing_apply");
        FormView dialog = lastShown(list);
        dialog.getModel().setValue("operation", operation);
        // fieldValues alternates field key and value, so an odd count throws at fieldValues[i +
        // 1].
        for (int i = 0; i < fieldValues.length; i += 2) {
            dialog.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        dialog.invokeOperation("donothing_confirm");
        return dialog;
    }

    private static List<Object> fields(long tenureId, String... names) {
        DynamicObject tenure = Store.load("cadm_tenure", tenureId);
        return Arrays.stream(names).map(tenure::get).collect(Collectors.toList());
    }

    @Test
    void probationersAreListedByStatusAndDateAndANormalOutcomeTodayMakesTheTenureDone() {
        assertEquals(Arrays.asList(505L, 501L, 502L, 503L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
        Date today = HRDateTimeUtils.truncateDate(new Date());

        FormView dialog = apply(501, "1", "realpositivedate", today, "opinion", "同意转正");

        assertTrue(dialog.isClosed());
        assertEquals(Arrays.asList("4", "1", today), fields(501, "positivestatus", "tenurestatus", "realpositivedate"));
        DynamicObject entry = Store.load("cadm_tenure", 501L).getDynamicObjectCollection("positiveentryentity").get(0);
        assertEquals(Arrays.asList("1", "同意转正"), Arrays.asList(entry.get("operation"), entry.get("opinion")));
        assertEquals(Collections.singletonList("success: 转正结果已确认。"), list.getMessages());
        // 501 drops behind 502 once its status changes while 505 stays first, which fits sorting
        // by status before date.
        assertEquals(Arrays.asList(505L, 502L, 501L, 503L), list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList()));
    }

    @Test
    void delayedAdvancedAndRefusedOutcomesWriteTheirStatusDatesAndRecord() {
        Date prePositive = Store.load("cadm_tenure", 502L).getDate("prepositivedate");
        Calendar delayed = Calendar.getInstance();
        delayed.setTime(prePositive);
        // Operation 3 with unit 2 and number 2 is expected to push the pre-positive date two
        // calendar months on, for example from the 15th of one month to the 15th two months later.
        delayed.add(Calendar.MONTH, 2);
        apply(502, "3", "planunit", "2", "plannumber", 2);
        // Operation 2 with a real date five days from now leaves tenurestatus at 1, and operation
        // 4 needs no field besides the operation.
        apply(505, "2", "realpositivedate", daysFromNow(5));
        apply(501, "4");

        assertEquals(Arrays.asList("2", delayed.getTime()), fields(502, "positivestatus", "prepositivedate"));
        DynamicObject entry = Store.load("cadm_tenure", 502L).getDynamicObjectCollection("positiveentryentity").get(0);
        // The outcome record keeps the operation, the number and unit as given, and the new
        // pre-positive date.
        assertEquals(Arrays.asList("3", 2, "2", delayed.getTime()), Arrays.asList(entry.get("operation"), entry.get("plannumber"),
                entry.get("planunit"), entry.get("prepositivedateentry")));
        assertEquals(Arrays.asList("3", "1"), fields(505, "positivestatus", "tenurestatus"));
        assertEquals(Collections.singletonList("5"), fields(501, "positivestatus"));
    }

    @Test
    void theOperationsNeedOneTenureInAStatusThatAllowsThem() {
        // Two selected rows fail the row check. With 503 selected, apply, finish and stop each
        // fail their own status check, and none of them opens a form.
        list.select(501L, 502L);
        list.invokeOperation("donothing_apply");
        list.select(503L);
        for (String operation : new String[] {"donothing_apply", "donothing_finishexped", "donothing_stopexped"}) {
            list.invokeOperation(operation);
        }

        assertEquals(Arrays.asList("error: 操作失败。一次只能操作一行数据。", "error: 操作失败。仅可操作转正状态为“待转正/延期转正”的数据。",
                "error: 操作失败。仅可操作考察状态为“待启动/考察中”的数据。", "error: 操作失败。仅可终止考察状态为“待启动/考察中”的数据。"),
                list.getMessages());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void theTenuresNewestExaminationIsFinishedOrStopped() {
        list.select(501L);
        list.invokeOperation("donothing_finishexped");
        FormView finish = lastShown(list);
        // The finish dialog for tenure 501 is bound to bill 701, which is the bill whose stored
        // status changes.
        assertEquals(701L, finish.getModel().getDataEntity().getPkValue());
        finish.invokeOperation("donothing_confirm");
        list.select(502L);
        list.invokeOperation("donothing_stopexped");
        FormView stop = lastShown(list);
        // The stop dialog's reason is replaced, and it is stored on bill 702 along with the bill's
        // new status.
        stop.getModel().setValue("terminatereason", "调岗");
        stop.invokeOperation("donothing_confirm");

        assertEquals(Arrays.asList("3", "4", "调岗"), Arrays.asList(Store.load("cadm_expedbill", 701L).getString("expedstatus"),
                Store.load("cadm_expedbill", 702L).getString("expedstatus"), Store.load("cadm_expedbill", 702L).getString("terminatereason")));
        assertEquals(Arrays.asList("success: 考察已完成。", "success: 考察已终止。"), list.getMessages());
    }
}
