/*
 * Covers the publicity bill edit page. fillStore seeds users, code rules, three print templates
 * and five publicity bills that share one nominate bill, and open reaches a bill through the
 * list's showBill, the same path a user takes. The tests check who may open a bill; how status
 * drives visibility, captions and numbers; template preview and picking; date checks; and the
 * publish and withdraw flows. The publish helper sets dates in whole days from now, clears
 * messages and invokes the publish operation, and setStatus writes a status straight into Store to
 * reset a bill between steps.
 */
package kd.tdc.cadm.formplugin.web.publicity;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.ActivityData.DAY;
import static kd.tdc.cadm.formplugin.web.ActivityData.bill;
import static kd.tdc.cadm.formplugin.web.ActivityData.lastShown;
import static kd.tdc.cadm.formplugin.web.ActivityData.shown;
import static kd.tdc.cadm.formplugin.web.ActivityData.usersAndCodeRules;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.bos.servicehelper.print.PrintServiceHelper;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.NominateData;

class PublicityBillEditTest {
    /**
     * Handler array holding only user 1; bills 21 and 24 get {1, 2} and {2} to test handler
     * access.
     */
    private static final long[] ME = {1L};

    @BeforeEach
    void fillStore() {
        usersAndCodeRules();
        // Template 71 is enabled for cadm_publicity, 72 is for the same form but disabled, and 73
        // is enabled but for cadm_nominatebill, so the picker should offer only 71.
        save(object("bos_printtpl", "id", 71L, "number", "GSMB01", "formid", object("bos_form", "number", "cadm_publicity"), "enable", "1"));
        save(object("bos_printtpl", "id", 72L, "number", "GSMB02", "formid", object("bos_form", "number", "cadm_publicity"), "enable", "0"));
        save(object("bos_printtpl", "id", 73L, "number", "RMMB01", "formid", object("bos_form", "number", "cadm_nominatebill"), "enable", "1"));
        DynamicObject nominate = NominateData.bill(11, "1", person(1, "E001", "张伟"), "1", "B");
        // Bills 22 and 25 share batch GSPC0003, so a preview of 22 covers both.
        bill("cadm_publicity", 21, nominate, new long[]{1, 2}, "pubstatus", "1", "pubbatchnum", "GSPC0002");
        bill("cadm_publicity", 22, nominate, ME, "pubstatus", "4", "pubbatchnum", "GSPC0003", "pubfile", Store.load("bos_printtpl", 71L));
        bill("cadm_publicity", 23, nominate, ME, "pubstatus", "0");
        bill("cadm_publicity", 24, nominate, new long[]{2}, "pubstatus", "1");
        bill("cadm_publicity", 25, nominate, ME, "pubstatus", "5", "pubbatchnum", "GSPC0003", "pubresult", "1");
    }

    private static ListView list() {
        return (ListView) HostSupport.open(new BillShowParameter(), "cadm_publicity_list", emptyMap());
    }

    private static FormView open(long pk) {
        ListView list = list();
        list.showBill(pk);
        // Going through showBill keeps the list's access checks in the path to the page.
        return lastShown(list);
    }

    private static String status(long pk) {
        return Store.load("cadm_publicity", pk).getString("pubstatus");
    }

    /**
     * Writes the status straight to Store, bypassing the form, to reset a bill between steps.
     */
    private static void setStatus(long pk, String status) {
        DynamicObject bill = Store.load("cadm_publicity", pk);
        bill.set("pubstatus", status);
        Store.save(bill);
    }

    /**
     * Reads each key's visible state in argument order, so the results line up with the expected
     * list.
     */
    private static List<Object> visible(FormView view, String... keys) {
        return Arrays.stream(keys).map(key -> view.getControlState(key, "visible")).collect(Collectors.toList());
    }

    @Test
    void opensOnlyForAHandlerAndNotUntriggeredReadOnlyInViewStatusesWithThePersonInTheCaption() {
        ListView list = list();
        list.showBill(23L);
        list.showBill(24L);
        // Bill 23 (status "0") and the missing id 99 both give the expired-link error, and 24,
        // whose only handler is user 2, gives the permission error; none of them opens a form.
        list.showBill(99L);
        assertEquals(Arrays.asList("error: 当前单据状态已发生变更，您的访问链接已失效。", "error: 你没有当前单据的处理权限，请联系管理员。",
                "error: 当前单据状态已发生变更，您的访问链接已失效。"), list.getMessages());
        assertEquals(0, list.getShownForms().size());

        BillShowParameter link = new BillShowParameter();
        link.setCustomParam("formPkId", "21");
        // A shared link carrying formPkId opens bill 21 directly, in edit mode, with the person's
        // name in the caption.
        FormView shared = HostSupport.open(link, "cadm_publicity", Collections.singletonMap("formPkId", "21"));
        assertEquals(Arrays.asList("公示-张伟", OperationStatus.EDIT, "PU-21"), Arrays.asList(shared.getFormShowParameter().getCaption(),
                shared.getFormShowParameter().getStatus(), shared.getModel().getValue("billno")));
        // Bill 22, with status "4", opens read-only.
        assertEquals(OperationStatus.VIEW, open(22).getFormShowParameter().getStatus());
    }

    @Test
    void laysOutButtonsFieldsPanelsAndNumbersByStatus() {
        FormView waiting = open(21);
        // Status "1" shows publish and save, and hides withdraw, submit and the result panel.
        assertEquals(Arrays.asList(true, false, false, true, false), visible(waiting, "publicity", "unpublicity", "bar_submit", "bar_save", "pubresultflex"));
        // The page shows a newly generated batch number, GSPC0007, instead of the stored GSPC0002,
        // yet the model is not marked as changed.
        assertEquals(Arrays.asList("GSPC0007", "GSWJ002"), Arrays.asList(waiting.getModel().getValue("pubbatchnum"), waiting.getModel().getValue("pubfilenum")));
        assertEquals(false, ((AbstractFormDataModel) waiting.getModel()).isDataChanged());
        // Head, person and nominate info appear as child forms, filled from the bill and its
        // nominate bill.
        FormView head = shown(waiting, "cadm_headbillinfo");
        assertEquals(Arrays.asList("公示", "PU-21", "待公示", "刘洋 U001"), Arrays.asList(head.getModel().getValue("billtypename"),
                head.getModel().getValue("billno"), head.getModel().getValue("underway"), head.getModel().getValue("handler")));
        assertEquals("张伟", shown(waiting, "cadm_personinfo").getModel().getValue("name"));
        assertEquals("RM-11", shown(waiting, "cadm_nominateinfo").getModel().getValue("billno"));
        assertEquals(Arrays.asList(false, false), visible(waiting, "recommendedsourceflex", "attachmentpanel"));

        FormView toSubmit = open(25);
        // Status "5" hides publish and shows withdraw, submit, save and the result panel; the
        // start date is locked, the result is mandatory, and the stored GSPC0003 is kept.
        assertEquals(Arrays.asList(false, true, true, true, true), visible(toSubmit, "publicity", "unpublicity", "bar_submit", "bar_save", "pubresultflex"));
        assertEquals(Arrays.asList(false, true), Arrays.asList(toSubmit.getControlState("pubstartdate", "enable"), toSubmit.getControlState("pubresult", "mustInput")));
        assertEquals(Arrays.asList("GSPC0003", "GSWJ002"), Arrays.asList(toSubmit.getModel().getValue("pubbatchnum"), toSubmit.getModel().getValue("pubfilenum")));
    }

    @Test
    void previewsThePdfOfTheWholeBatchWithTheTemplateOrTipsWithoutOne() {
        // The stub engine puts the ids it receives into the URL, so the assertion below shows
        // which bills the preview covers.
        PrintServiceHelper.setEngine((formId, templateId, extParam) -> "file:///tmp/" + formId + "-" + templateId + "-" + extParam.get("ids") + ".pdf");
        FormView inPublicity = open(22);
        inPublicity.click("filepreview");
        FormView preview = lastShown(inPublicity);
        assertEquals("bos_printpreview", preview.getFormShowParameter().getFormId());
        // Previewing 22 prints both bills of batch GSPC0003 with its template 71.
        assertEquals("file:///tmp/cadm_publicity-71-[22, 25].pdf", preview.getFormShowParameter().getCustomParam("src"));

        FormView waiting = open(21);
        waiting.click("filepreview");
        // Bill 21 has no pubfile, so preview only shows a tip.
        assertEquals("tip: 请选择“公示模板”。", waiting.getMessages().get(0));
    }

    @Test
    void thePickerOffersActivePublicityTemplatesAndDatesInTheWrongOrderWarn() {
        FormView waiting = open(21);
        BasedataEdit pubFile = waiting.getControl("pubfile");
        // Clicking the field fills pickerRows with the candidate templates, leaving out 72
        // (disabled) and 73 (other form).
        pubFile.click();
        List<?> offered = (List<?>) waiting.getControlState("pubfile", "pickerRows");
        assertEquals(Collections.singletonList(71L), offered.stream().map(row -> ((DynamicObject) row).getPkValue()).collect(Collectors.toList()));

        waiting.getModel().setValue("pubstartdate", new Date());
        waiting.getModel().setValue("pubenddate", new Date(System.currentTimeMillis() + DAY));
        // This third change puts the start two days ahead, after an end one day ahead, and gives
        // exactly one tip; the first two settings, in this order, give none.
        waiting.getModel().setValue("pubstartdate", new Date(System.currentTimeMillis() + 2 * DAY));
        assertEquals(Collections.singletonList("tip: “公示开始日期”应早于或等于“公示结束日期”。"), waiting.getMessages());
    }

    private static FormView publish(long pk, long startDays, long endDays) {
        FormView bill = open(pk);
        bill.getModel().setValue("pubstartdate", new Date(System.currentTimeMillis() + startDays * DAY));
        bill.getModel().setValue("pubenddate", new Date(System.currentTimeMillis() + endDays * DAY));
        // Messages are cleared so callers can read the publish outcome from index 0.
        bill.getMessages().clear();
        bill.invokeOperation("donothing_publicity");
        return bill;
    }

    @Test
    void publishSavesAFutureStartAsToBeEffectiveElseConfirmsAndChecksPermission() {
        // With a start two days ahead, publishing saves status "3" and the shown batch number,
        // reports success and switches to view mode.
        FormView future = publish(21, 2, 9);
        assertEquals(Arrays.asList("3", "GSPC0007"), Arrays.asList(status(21), Store.load("cadm_publicity", 21L).getString("pubbatchnum")));
        assertEquals(Arrays.asList("success: 公示成功。"), future.getMessages());
        assertEquals(OperationStatus.VIEW, future.getFormShowParameter().getStatus());

        // A start after the end is refused with an error.
        assertEquals("error: “公示开始日期”应早于或等于“公示结束日期”。", publish(21, 3, 1).getMessages().get(0));

        // Bill 21 is reset to "1" because the first publish moved it to "3"; bill 26, with status
        // "2", is added for the ended-period case.
        setStatus(21, "1");
        bill("cadm_publicity", 26, NominateData.bill(12, "1", person(2, "E002", "李娜"), "1", "B"), ME, "pubstatus", "2");
        FormView now = publish(21, 0, 5);
        // A start of today asks for confirmation.
        assertEquals("confirm: “公示开始日期”早于或等于当前日期，请谨慎选择。", now.getMessages().get(0));
        now.answerConfirm(MessageBoxResult.Yes);
        // Yes alone leaves status "1" while the publicity right is missing; once the right is
        // granted, the same flow publishes to "4" and swaps publish for withdraw.
        assertEquals("1", status(21));
        HostSupport.grant("cadm_publicity", "publicity");
        now.invokeOperation("donothing_publicity");
        now.answerConfirm(MessageBoxResult.Yes);
        assertEquals("4", status(21));
        assertEquals(Arrays.asList(false, true), visible(now, "publicity", "unpublicity"));

        // A start five days ago and an end yesterday bring a warning that publicity won't run;
        // confirming sets status "5" and saves batch GSPC0009.
        FormView ended = publish(26, -5, -1);
        assertEquals("confirm: “公示结束日期”早于当前日期，将不会触发公示，确认继续？", ended.getMessages().get(0));
        ended.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("5", "GSPC0009"), Arrays.asList(status(26), Store.load("cadm_publicity", 26L).getString("pubbatchnum")));
    }

    @Test
    void withdrawChecksTheBillAsksTheReasonThenResetsTheButtonsAndRefreshes() {
        FormView waiting = open(21);
        waiting.invokeOperation("withdraw");
        // Bill 21, with status "1", is refused, and no withdraw dialog opens.
        assertEquals("error: 单据PU-21的公示状态为“待公示”，不能撤回。", waiting.getMessages().get(0));
        assertNull(shown(waiting, "cadm_withdraw"));

        FormView inPublicity = open(22);
        inPublicity.invokeOperation("withdraw");
        FormView dialog = lastShown(inPublicity);
        dialog.getModel().setValue("details", "日期有误");
        // Withdrawing 22 with a reason stores status "2" and the reason, then the page refreshes
        // into edit mode with publish and save shown again.
        dialog.click("btnok");
        assertEquals(Arrays.asList("2", "日期有误"), Arrays.asList(status(22), Store.load("cadm_publicity", 22L).getString("withdrawreason")));
        assertEquals(Arrays.asList(true, false, true), visible(inPublicity, "publicity", "unpublicity", "bar_save"));
        assertEquals(Arrays.asList(OperationStatus.EDIT, "2"), Arrays.asList(inPublicity.getFormShowParameter().getStatus(), inPublicity.getModel().getValue("pubstatus")));
    }
}
