/*
 * Checks the audit scheme bill, whose multi-select field "audititems" and entry "audititementry"
 * must mirror each other. Loading fills the multi-select from the entry without marking the model
 * changed. Picking items rebuilds the entry: a kept item keeps its typed require, a new item takes
 * its base require. Deleting entry rows removes them from the multi-select too. Opening in ADDNEW
 * with a particular his_action copies the scheme into an unsaved new bill that saves as a second
 * record.
 */
package kd.tdc.cadm.formplugin.web.database;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

class AuditSchemeEditTest {

    /** Audit items 71-73 with their base require; scheme 1301 holds 71 (require typed over) and 72. */
    @BeforeEach
    void fill() {
        Store.clear();
        // Index i belongs to audit item 71 + i, so item 73 has the third require as its base
        // value.
        String[] requires = {"本科及以上", "三年以上", "无违纪"};
        for (int i = 0; i < requires.length; i++) {
            save(object("cadm_audititem", "id", 71L + i, "require", requires[i]));
        }
        DynamicObject scheme = object("cadm_auditscheme", "id", 1301L);
        // Item 71's entry row overrides its base require, so tests can tell a typed require from
        // one copied from the item.
        scheme.getDynamicObjectCollection("audititementry").add(object("audititementry", "audititem", Store.load("cadm_audititem", 71L), "require", "硕士"));
        scheme.getDynamicObjectCollection("audititementry").add(object("audititementry", "audititem", Store.load("cadm_audititem", 72L), "require", "三年以上"));
        save(scheme);
    }

    /**
     * Every view opens scheme 1301; status and his_action vary per test, and a null his_action
     * still goes in as the parameter value.
     */
    private static FormView open(OperationStatus status, String hisAction) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(1301L);
        parameter.setStatus(status);
        return HostSupport.open(parameter, "cadm_auditscheme", Collections.singletonMap("his_action", hisAction));
    }

    private static List<Long> items(FormView scheme) {
        // The multi-select rows hold the picked item under fbasedataid, so its id is read through
        // the path "fbasedataid.id".
        return scheme.getModel().getDataEntity().getDynamicObjectCollection("audititems").stream()
                .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    private static List<String> entry(FormView scheme) {
        // Each row is rendered as "itemId:require", so one string covers both which item it is and
        // which require it keeps.
        return scheme.getModel().getEntryEntity("audititementry").stream()
                .map(row -> row.getLong("audititem.id") + ":" + row.getString("require")).collect(Collectors.toList());
    }

    @Test
    void theMultiSelectAndTheEntryFollowEachOtherKeepingTypedRequires() {
        FormView scheme = open(null, null);
        assertEquals(Arrays.asList(71L, 72L), items(scheme));
        // Filling the multi-select from the entry on load must not mark the model dirty.
        assertFalse(((AbstractFormDataModel) scheme.getModel()).isDataChanged());

        // The typed require on row 0 (item 71) must survive the pick that follows.
        scheme.getModel().setValue("require", "博士", 0);
        // The add-entry operation is expected to open the audititems picker instead of appending a
        // blank row.
        scheme.invokeOperation("donothing_addentry");
        assertEquals(true, scheme.getControlState("audititems", "picker"));
        ((MulBasedataEdit) scheme.getControl("audititems")).pick(71L, 73L);
        // Picking 71 and 73 drops 72, keeps 71 with its typed require and adds 73 with its base
        // require.
        assertEquals(Arrays.asList("71:博士", "73:无违纪"), entry(scheme));

        scheme.selectEntryRows("audititementry", 0);
        // Deleting row 0 (item 71) must also remove 71 from the multi-select, leaving 73 in both.
        scheme.invokeOperation("deleteentry");
        assertEquals(Collections.singletonList("73:无违纪"), entry(scheme));
        assertEquals(Collections.singletonList(73L), items(scheme));
    }

    @Test
    void aNewVersionCopiesTheEntryAsChangedRowsAndSavesApart() {
        // ADDNEW with this his_action turns the loaded scheme into a copy without a primary key.
        FormView copy = open(OperationStatus.ADDNEW, "open_insert_new_data_page");
        assertNull(copy.getModel().getDataEntity().getPkValue());
        // Every copied row must be flagged biz-changed, so the save writes each row as new data.
        assertTrue(copy.getModel().getEntryEntity("audititementry").stream().allMatch(row -> row.getDataEntityState().isBizChanged()));
        assertEquals(Arrays.asList(71L, 72L), items(copy));

        copy.invokeOperation("save");
        // Because the copy has no primary key, saving adds a second scheme and leaves 1301 in
        // place.
        assertEquals(2, Store.query("cadm_auditscheme").size());
    }
}
