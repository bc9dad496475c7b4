/*
 * Tests the probation confirm dialog that the probation list opens for tenure 501 through
 * donothing_apply. The setup keeps the tenure and the dialog in fields, and day and prePositive
 * format and shift the tenure's dates. The tests check that the dialog copies the tenure's person
 * and dates, and that the date tips change with the chosen operation. They also check that the
 * delayed date appears only once both number and unit are set. Confirm must refuse out-of-range
 * dates for operations 1, 2 and 3 and leave the tenure unchanged.
 */
package kd.tdc.cadm.formplugin.web.tenure.probation;

import static kd.tdc.cadm.formplugin.web.TenureData.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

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

class ConfirmApplyPluginTest {
    private DynamicObject tenure;
    private FormView dialog;

    @BeforeEach
    void openFromTheProbationList() {
        TenureData.fill();
        tenure = Store.load("cadm_tenure", 501L);
        ListView list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_probation_list", new HashMap<>());
        list.select(501L);
        list.invokeOperation("donothing_apply");
        dialog = list.getShownForms().get(0);
    }

    private static String day(Date date) {
        return HRDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    /**
     * Adds whole days to the tenure's pre-positive date with Calendar, so the result rolls into
     * the next month. For example, prePositive(10) from the 25th of a 31-day month gives the 4th
     * of the next month.
     */
    private Date prePositive(int days) {
        Calendar date = Calendar.getInstance();
        date.setTime(tenure.getDate("prepositivedate"));
        date.add(Calendar.DATE, days);
        return date.getTime();
    }

    @Test
    void theDialogIsFilledFromTheTenureAndItsTipsFollowTheOutcome() {
        assertEquals(Arrays.asList(1L, tenure.getDate("prepositivedate"), tenure.getDate("planenddate"), tenure.getDate("realstartdate")),
                Arrays.asList(((DynamicObject) dialog.getModel().getValue("person")).getPkValue(), dialog.getModel().getValue("prepositivedate"),
                        dialog.getModel().getValue("planenddate"), dialog.getModel().getValue("realstartdate")));
        String start = day(tenure.getDate("realstartdate"));
        // Operation 1 is the one in force before any is set, and its tip bounds the real date by
        // the real start date and the plan end date.
        assertEquals("试用实际开始日期（" + start + "）<=实际转正日期<任期计划结束日期（" + day(tenure.getDate("planenddate")) + "）",
                dialog.getControlState("realpositivedate", "tips"));
        dialog.getModel().setValue("operation", "2");
        // Operation 2 swaps the upper bound for the pre-positive date, and operation 3 puts its
        // tip on the delayed date field instead.
        assertEquals("试用实际开始日期（" + start + "）<=实际转正日期<预转正日期", dialog.getControlState("realpositivedate", "tips"));
        dialog.getModel().setValue("operation", "3");
        assertEquals("“预转正日期”应早于“延长预转正日期”<=任期计划结束日期（" + day(tenure.getDate("planenddate")) + "）。",
                dialog.getControlState("delaypreposdate", "tips"));
    }

    @Test
    void theDelayedDateIsThePrePositiveDatePlusTheNumberOfUnitsOnceBothAreGiven() {
        dialog.getModel().setValue("plannumber", 10);
        // A number without a unit leaves the delayed date null.
        assertEquals(null, dialog.getModel().getValue("delaypreposdate"));
        dialog.getModel().setValue("planunit", "1");
        // Unit 1 with number 10 is expected to give the same day as prePositive(10), and the
        // dialog reports the update as a success message.
        assertEquals(day(prePositive(10)), day((Date) dialog.getModel().getValue("delaypreposdate")));
        assertEquals(Collections.singletonList("success: 已更新预转正日期。"), dialog.getMessages());
    }

    @Test
    void confirmRefusesDatesOutsideEachOutcomesRule() {
        dialog.getModel().setValue("operation", "1");
        // Each case sits on a boundary. Operation 1 gets the plan end date itself, operation 2 the
        // pre-positive date itself, and operation 3 a date one DAY past the plan end.
        dialog.getModel().setValue("realpositivedate", tenure.getDate("planenddate"));
        dialog.invokeOperation("donothing_confirm");
        dialog.getModel().setValue("operation", "2");
        dialog.getModel().setValue("realpositivedate", tenure.getDate("prepositivedate"));
        dialog.invokeOperation("donothing_confirm");
        dialog.getModel().setValue("operation", "3");
        dialog.getModel().setValue("delaypreposdate", new Date(tenure.getDate("planenddate").getTime() + DAY));
        dialog.invokeOperation("donothing_confirm");

        // The first two refusals come back as tips and the third as an error. None of them closes
        // the dialog or changes the stored positivestatus.
        assertEquals(Arrays.asList("tip: “实际转正日期”应晚于或等于“试用实际开始日期”，且应早于“任期计划结束日期”。",
                "tip: “实际转正日期”应早于或等于“预转正日期”，且应晚于或等于“试用实际开始日期”。",
                "error: “延长预转正日期”应早于“任期计划结束日期”，且应晚于“预转正日期”。"), dialog.getMessages());
        assertFalse(dialog.isClosed());
        assertEquals("1", Store.load("cadm_tenure", 501L).getString("positivestatus"));
    }
}
