/*
 * Starts an examination from the probation list and checks what the start dialog offers and what
 * confirming it stores. The list operation donothing_exped shows the exped bill, and
 * donothing_startexped on that bill shows the dialog. Confirming the dialog creates the bill in
 * the store along with one coop bill per item group. ids reads the base-data ids out of a
 * multi-select collection.
 */
package kd.tdc.cadm.formplugin.web.tenure.exped;

import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.TenureData;

class StartExpedPluginTest {

    /**
     * Rows of a multi-select base data collection hold the referenced id under fbasedataid_id.
     */
    private static List<Object> ids(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void startingFromTheProbationListCreatesTheBillInExaminationAndACoopBillPerGroupAndHandler() {
        TenureData.fill();
        DynamicObject person = Store.load("hrpi_person", 2L);
        // The masterid 1002 is the value later expected in the interviewee entry, so that entry
        // stores the person's master id rather than the person id 2.
        person.set("masterid", 1002L);
        save(person);
        save(HostSupport.object("bos_attachment", "formid", "cadm_examplan", "pkid", 61L, "panel", "attachmentpanelap", "name", "说明.docx"));
        ListView list = (ListView) HostSupport.open(new FormShowParameter(), "cadm_probation_list", new HashMap<>());
        list.select(502L);
        list.invokeOperation("donothing_exped");
        FormView bill = list.getShownForms().get(0);
        bill.invokeOperation("donothing_startexped");
        FormView dialog = bill.getShownForms().get(0);
        // Running the dialog's plan filter against the store yields plans 61 and 62, in that
        // order.
        assertEquals(Arrays.asList(61L, 62L), Store.query("cadm_examplan", (QFilter) dialog.getControlState("expedplan", "qFilter"))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1L, Collections.singletonList(1L), true), Arrays.asList(((DynamicObject) dialog.getModel().getValue("org"))
                .getPkValue(), ids(dialog.getModel().getEntryEntity("examplanentry").get(1).getDynamicObjectCollection("coophandler")),
                dialog.getControlState("attachlabel", "visible")));
        // Sets person 2 as interviewee on the plan entry row at index 1; in the stored result that
        // group is the only one with an interviewee.
        dialog.getModel().setValue("interviewee", new Object[] {2L}, 1);
        dialog.invokeOperation("donothing_confirm");

        // Tenure 502 already has a bill, so the new one is taken as the second match, index 1,
        // which relies on the order the query returns.
        DynamicObject started = Store.query("cadm_expedbill", new QFilter("tenure", "=", 502L)).get(1);
        assertEquals(Arrays.asList(2L, 61L, "2", "2"), Arrays.asList(started.getLong("person.id"), started.getLong("expedplan.id"),
                started.getString("expedstatus"), Store.load("cadm_tenure", 502L).getString("expedstatus")));
        assertEquals("能力组:1002", started.getDynamicObjectCollection("intervieweeentry").stream()
                .map(row -> row.getString("itemgroupname") + ":" + row.get("interviewee")).collect(Collectors.joining()));
        List<DynamicObject> coops = Store.query("cadm_expedcooperate", new QFilter("expedbill", "=", started.getPkValue()));
        // Two coop bills are expected, both with status 1 and handler 1. The first group has item
        // 41 and no interviewee, and the second has person 2 as interviewee and items 42 and 43.
        assertEquals(Arrays.asList("业绩组 1 [1] [] [41]", "能力组 1 [1] [2] [42, 43]"), coops.stream().map(coop -> coop.getString("itemgroup.name")
                + " " + coop.getString("coopstatus") + " " + ids(coop.getDynamicObjectCollection("coophandler")) + " "
                + ids(coop.getDynamicObjectCollection("interviewee")) + " " + coop.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.get("examitem_id")).collect(Collectors.toList())).collect(Collectors.toList()));
        assertTrue(dialog.isClosed());
    }
}
