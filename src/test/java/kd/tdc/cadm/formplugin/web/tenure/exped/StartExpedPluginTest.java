package kd.tdc.cadm.formplugin.web.tenure.exped;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;
import kd.tdc.cadm.formplugin.web.TenureData;

class StartExpedPluginTest {
    private final Recorder parentPlugin = new Recorder();
    private FormView dialog;

    @BeforeEach
    void openFromAnExpedBill() {
        TenureData.fill();
        for (long id : new long[] {1, 2}) {
            DynamicObject person = Store.load("hrpi_person", id);
            person.set("masterid", 1000 + id);
            save(person);
        }
        save(object("bos_attachment", "formid", "cadm_examplan", "pkid", 61L, "panel", "attachmentpanelap", "name", "考察说明.docx"));
        DynamicObject bill = Store.load("cadm_expedbill", 701L);
        bill.set("org", named("bos_org", 9, "集团总部"));
        bill.set("creator", Store.load("bos_user", 2L));
        save(bill);
        BillShowParameter billParameter = new BillShowParameter();
        billParameter.setPkId(701L);
        FormView expedBill = HostSupport.open(billParameter, "cadm_expedbill", Collections.emptyMap());
        Map<String, Object> params = new HashMap<>();
        params.put("isRestartExamCoop", true);
        params.put("adjustexamplan", false);
        params.put("expedplan", Arrays.asList(62L, 61L));
        params.put("tenure", SerializationUtils.serializeToBase64(Store.load("cadm_tenure", 501L)));
        dialog = HostSupport.showChild(expedBill, parentPlugin, "cadm_startexped", params);
    }

    private List<List<Long>> column(String field) {
        return dialog.getModel().getEntryEntity("examplanentry").stream().map(row -> row.getDynamicObjectCollection(field)
                .stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void thePassedPlansAreOfferedAndAChosenPlanFillsItsGroupsHandlersAndAttachmentsAndIsReturned() {
        assertEquals(9L, ((DynamicObject) dialog.getModel().getValue("org")).getPkValue());
        assertNull(dialog.getControlState("repeatstartexplore", "visible"));
        assertEquals(false, dialog.getControlState("adjusthandler", "visible"));
        assertEquals("id in [62, 61]", dialog.getControlState("expedplan", "qFilter").toString());
        assertEquals(Collections.singletonList(Collections.singletonList(43L)), column("planexamitem"));
        assertEquals(Collections.singletonList(Collections.singletonList(2L)), column("coophandler"));
        assertEquals(false, dialog.getControlState("attachmentpanelap", "visible"));

        dialog.getModel().setValue("expedplan", 61L);
        assertEquals(Arrays.asList(Collections.singletonList(41L), Arrays.asList(42L, 43L)), column("planexamitem"));
        assertEquals(Arrays.asList(Collections.singletonList(2L), Collections.singletonList(2L)), column("coophandler"));
        assertEquals(true, dialog.getControlState("attachlabel", "visible"));
        assertEquals("考察说明.docx", ((List<Map<String, Object>>) dialog.getControlState("attachmentpanelap", "attachments"))
                .get(0).get("name"));
        dialog.getModel().setValue("interviewee", new Object[] {1L}, 0);
        dialog.getModel().setValue("interviewee", new Object[] {1L, 2L}, 1);
        dialog.invokeOperation("donothing_confirm");

        assertTrue(dialog.isClosed());
        Map<String, Object> returned = (Map<String, Object>) parentPlugin.closed.get(0).getReturnData();
        assertEquals(Arrays.asList(610L, true, false), Arrays.asList(returned.get("expedplan"), returned.get("success"),
                returned.get("adjustexamplan")));
        Map<String, List<Long>> interviewees = new HashMap<>();
        interviewees.put("业绩组", Collections.singletonList(1001L));
        interviewees.put("能力组", Arrays.asList(1001L, 1002L));
        assertEquals(interviewees, returned.get("interviewee"));
    }
}
