/*
 * Checks the item remark dialog shown over an exam plan. The dialog gets the parent entry row
 * index and an item group as parameters. It copies that row's remark rows into its own entry,
 * keeping the same exam item objects. On confirm it closes and hands the parent plugin a map
 * holding the row index, the group name and the dialog's own remark collection. A Recorder stands
 * in as the parent plugin and records the close callback so the returned data can be checked.
 */
package kd.tdc.cadm.formplugin.web.examine;

import static java.util.Collections.emptyMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.tdc.cadm.formplugin.web.HostSupport;
import kd.tdc.cadm.formplugin.web.HostSupport.Recorder;

class ExamItemRemarkPluginTest {

    @Test
    void copiesTheParentRowsRemarksAndConfirmReturnsThemWithRowAndGroup() {
        FormView examPlan = HostSupport.open(new BillShowParameter(), "cadm_examplan", emptyMap());
        DynamicObject integrity = HostSupport.object("cadm_examitem", "id", 11L, "name", "廉洁自律");
        DynamicObject results = HostSupport.object("cadm_examitem", "id", 12L, "name", "工作实绩");
        DynamicObjectCollection planRows = examPlan.getModel().getEntryEntity("examplanentry");
        // The first plan row is left empty, so reading any row but index 1 would give no remarks.
        planRows.add(HostSupport.object("examplanentry"));
        DynamicObject second = HostSupport.object("examplanentry");
        second.getDynamicObjectCollection("itemremarkentry").add(HostSupport.object("itemremarkentry", "examitem", integrity, "itemremark", "无违纪"));
        second.getDynamicObjectCollection("itemremarkentry").add(HostSupport.object("itemremarkentry", "examitem", results, "itemremark", "超额完成"));
        planRows.add(second);

        Map<String, Object> params = new HashMap<>();
        params.put("currentRowIndex", 1);
        params.put("itemgroup", "德才表现");
        // The Recorder collects the dialog's close events in its closed list, from which the
        // return data is read after confirm.
        Recorder parentPlugin = new Recorder();
        FormView dialog = HostSupport.showChild(examPlan, parentPlugin, "cadm_examitemremark", params);

        DynamicObjectCollection remarks = dialog.getModel().getEntryEntity("remarkentryentity");
        assertEquals("德才表现", dialog.getModel().getValue("itemgroup"));
        assertEquals(2, remarks.size());
        // assertSame requires the exam item instance itself in the dialog row, not a copy.
        assertSame(integrity, remarks.get(0).getDynamicObject("planexamitem"));
        assertEquals("超额完成", remarks.get(1).getString("itemremark"));
        assertEquals("工作实绩", remarks.get(1).getString("planexamitem.name"));

        dialog.invokeOperation("confirm");

        // The return data of the first recorded close event is read as a map.
        Map<?, ?> returned = (Map<?, ?>) parentPlugin.closed.get(0).getReturnData();
        assertTrue(dialog.isClosed());
        assertEquals(1, returned.get("currentRowIndex"));
        assertEquals("德才表现", returned.get("groupname"));
        // The map must hold the very collection the dialog edited, so edits reach the parent
        // without copying.
        assertSame(remarks, returned.get("itemremarkentry"));
    }
}
