/*
 * Exercises the coop bill form as the exped bill list opens it, with the bill pk in the custom
 * parameter formPkId. openCoop returns the newly shown view, or null when the list refuses to show
 * one. The setup attaches one file to plan 61 and another to coop bill 802, then opens the list
 * that every test uses as parent. The tests cover the handler rating each exam item and then
 * saving and submitting, the refusal for a user who is not a handler, the read-only blank view
 * shown from the examination, and a completed bill viewed from there. itemKeys and lock read back
 * the item controls and the metadata lock.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.TenureData;

class ExpedCoopBillEditTest {
    /**
     * The parent list shared by openCoop; its messages record what the coop form reports back,
     * such as the submit success or the permission error.
     */
    private ListView list;

    @BeforeEach
    void fillStore() {
        TenureData.fill();
        save(object("bos_attachment", "formid", "cadm_examplan", "pkid", 61L, "panel", "attachmentpanelap", "name", "方案.pdf"));
        save(object("bos_attachment", "formid", "cadm_expedcooperate", "pkid", 802L, "panel", "attachmentpanelap", "name", "评语.pdf"));
        list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_expedbill_list", new HashMap<>());
    }

    /** The list opens the coop bill by its pk given as the custom param formPkId, as a message link does. */
    private FormView openCoop(long id, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cadm_expedcooperate");
        parameter.setCustomParams(params);
        parameter.setCustomParam("formPkId", String.valueOf(id));
        // Counting the shown forms before the call separates a refused open, where the count stays
        // the same, from a new view, which sits at the old count's index.
        int shown = list.getShownForms().size();
        list.showForm(parameter);
        return list.getShownForms().size() == shown ? null : list.getShownForms().get(shown);
    }

    private static List<String> itemKeys(FormView coop) {
        return ((Container) coop.getControl("rateflex")).getItems().stream().map(Control::getKey).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Object lock(FormView coop) {
        Map<String, Object> metadata = (Map<String, Object>) coop.getControlState("rateflex", "metadata");
        // Reads the lock value of the third entry in the rateflex metadata items; the tests
        // compare it with comma-separated lists of operations.
        return ((List<Map<String, Object>>) metadata.get("items")).get(2).get("lock");
    }

    @Test
    void theHandlerRatesEachExamItemSavesAndSubmitsAndTheListIsTold() {
        FormView coop = openCoop(801, new HashMap<>());
        assertEquals("转正考察协作-张伟", coop.getFormShowParameter().getCaption());
        assertEquals(OperationStatus.EDIT, coop.getFormShowParameter().getStatus());
        // Each exam item gets a label and a rate control keyed by its id. Only item 42 also gets a
        // remark label, so the set of controls depends on each item's data.
        assertEquals(Arrays.asList("labelap-42", "remarklabelap-42", "rateap-42", "labelap-43", "rateap-43"), itemKeys(coop));
        assertEquals("view,submit,audit", lock(coop));
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(coop.getControlState("behandle", "visible"),
                coop.getControlState("defaultinterviewee", "visible"), coop.getControlState("completed", "visible")));
        assertEquals(Arrays.asList("合格", "不合格"), coop.getControlState("coopresult", "comboItems"));
        assertEquals(true, coop.getControlState("examplanpanel", "visible"));
        // Opening the coop form also shows a person card for person 1 inside it, as that form's
        // first shown form.
        FormView card = coop.getShownForms().get(0);
        assertEquals(Arrays.asList("cadm_appointbaseinfo", "1"), Arrays.asList(card.getFormShowParameter().getFormId(),
                card.getFormShowParameter().getCustomParam("personId")));

        ((Rate) coop.getControl("rateap-42")).rate(4);
        // A save before the second rating already stores the first score, so each save writes to
        // the store, not only the submit.
        coop.invokeOperation("save");
        assertEquals(new BigDecimal("4"), Store.load("cadm_expedcooperate", 801L).getDynamicObjectCollection("entryentity")
                .get(0).getBigDecimal("score"));
        ((Rate) coop.getControl("rateap-43")).rate(5);
        coop.getModel().setValue("coopresult", "合格");
        coop.invokeOperation("submit");

        DynamicObject stored = Store.load("cadm_expedcooperate", 801L);
        // Submitting stores status 2, keeps the chosen result, records user 1 as handler and
        // stores a time taken of 2.0. It also sets the parent bill's coop ratio to 100%.
        assertEquals(Arrays.asList("2", "合格", 1L, "2.0"), Arrays.asList(stored.getString("coopstatus"),
                stored.getString("coopresult"), stored.getLong("handler.id"), stored.getBigDecimal("cooptaketime").toString()));
        assertEquals(Arrays.asList(new BigDecimal("4"), new BigDecimal("5")), stored.getDynamicObjectCollection("entryentity")
                .stream().map(row -> row.getBigDecimal("score")).collect(Collectors.toList()));
        assertEquals("100%", Store.load("cadm_expedbill", 701L).getString("expedcoopratio"));
        assertTrue(coop.isClosed());
        assertEquals(Collections.singletonList("success: 提交成功。"), list.getMessages());
    }

    @Test
    void othersMayNotOpenTheCoopBillUnlessItIsShownFromTheExaminationWhereItIsReadOnlyAndBlank() {
        DynamicObject coop801 = Store.load("cadm_expedcooperate", 801L);
        // With user 2 as the only handler, the current user is no longer one, so the plain open is
        // refused with an error and returns null.
        coop801.set("coophandler", TenureData.multi(Store.load("bos_user", 2L)));
        coop801.set("coopresult", "不合格");
        save(coop801);
        assertNull(openCoop(801, new HashMap<>()));
        assertEquals(Collections.singletonList("error: 你没有当前单据的处理权限，请联系管理员。"), list.getMessages());

        // The showFromExamBill parameter gets past the handler check. The form then locks every
        // operation, hides save and submit, blanks the stored result and hides the attachment
        // panel.
        FormView coop = openCoop(801, Collections.singletonMap("showFromExamBill", "1"));
        assertEquals("new,edit,view,submit,audit", lock(coop));
        assertEquals(Arrays.asList(false, false), Arrays.asList(coop.getControlState("bar_save", "visible"),
                coop.getControlState("bar_submit", "visible")));
        assertEquals("", coop.getModel().getValue("coopresult"));
        assertEquals(false, coop.getControlState("attachmentpanelap", "visible"));
    }

    @Test
    void aCompletedCoopBillIsReadOnlyAndFromTheExaminationShowsItsResultAndAttachments() {
        // Bill 802 opens in view status, with the handling panel hidden and the completed panel
        // shown. Unlike bill 801, its result and its own attachment stay visible.
        FormView coop = openCoop(802, Collections.singletonMap("showFromExamBill", "1"));
        assertEquals(OperationStatus.VIEW, coop.getFormShowParameter().getStatus());
        assertEquals(Arrays.asList(false, true), Arrays.asList(coop.getControlState("behandle", "visible"),
                coop.getControlState("completed", "visible")));
        assertEquals("合格", coop.getModel().getValue("coopresult"));
        assertEquals("评语.pdf", ((List<Map<String, Object>>) coop.getControlState("attachmentpanelap", "attachments"))
                .get(0).get("name"));
    }
}
