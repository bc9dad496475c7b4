/*
 * Opens nomination bill 11 and drives its tenure picker, checking which tenures it lists and what
 * choosing one writes into the bill. Setup gives person 1 three tenures: 501 in org 71 with plan
 * dates, company and depemp 601; 502 in org 71 but set to status "2"; and 503 in org 72. User 1's
 * permission record covers org 71 only, and relation 701 links the person through depemp 601 to
 * post type 81. The bill view is kept in a field, so each pick opens the picker from the same
 * bill.
 */
package kd.tdc.cadm.formplugin.web.tenure;

import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.bill;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.person;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static kd.tdc.cadm.formplugin.web.NominateData.tenure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

/** The tenure picker, opened from the post fields of a nomination bill. */
class EffectTenureWindowPluginTest {
    private Date start;
    private Date end;
    private FormView bill;

    @BeforeEach
    void openBill() throws Exception {
        Store.clear();
        // The plan dates are parsed with no time part, so the dates the bill copies from the
        // tenure compare equal to these.
        start = new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-01");
        end = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29");
        DynamicObject person = person(1, "E001", "张伟");
        DynamicObject employee = save(object("hrpi_employee", "id", 101L, "person", person));
        DynamicObject finance = tenure(501, person, employee, "1", named("hbpm_position", 901, "财务部经理"));
        for (Object[] field : new Object[][] {{"depemp", save(object("hrpi_depemp", "id", 601L))}, {"adminorg", named("bos_adminorg", 71, "财务部")},
                {"company", named("bos_org", 33, "华东公司")}, {"planstartdate", start}, {"planenddate", end}, {"isprimappoint", true}}) {
            finance.set((String) field[0], field[1]);
        }
        save(finance);
        DynamicObject left = tenure(502, person, employee, "2", named("hbjm_job", 911, "会计"));
        // This tenure is excluded from the picker by its status "2", and tenure 503 by lying in
        // org 72, outside the permitted org 71.
        left.set("tenurestatus", "2");
        left.set("adminorg", Store.load("bos_adminorg", 71L));
        save(left);
        DynamicObject other = tenure(503, person, employee, "3", named("hbpm_stdposition", 921, "审计主管"));
        other.set("adminorg", named("bos_adminorg", 72, "审计部"));
        save(other);
        save(object("hrpi_empposorgrel", "id", 701L, "person", person, "depemp", Store.load("hrpi_depemp", 601L),
                "postype", named("hbss_postype", 81, "管理岗")));
        // Grants user 1 data permission on cadm_tenure for org 71 only.
        save(object("perm_userperm", "user", 1L, "app", "cadm", "entity", "cadm_tenure", "permitem", "47150e89000000ac", "org", 71L));
        DynamicObject appoint = bill(11, "1", person, "1", "A");
        appoint.set("employee", employee);
        save(appoint);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(11L);
        bill = HostSupport.open(parameter, "cadm_nominatebill", emptyMap());
    }

    private FormView pick(String fieldKey) {
        bill.click(fieldKey);
        // Clicking a post field opens the picker as the newest shown form, which is returned.
        return bill.getShownForms().get(bill.getShownForms().size() - 1);
    }

    @Test
    void listsTheEmployeesTenuresNotLeftWithinTheDataPermissionAndFillsTheDismissal() {
        FormView picker = pick("dpositionvectorap");
        assertEquals(OperationStatus.VIEW, picker.getFormShowParameter().getStatus());
        // Only tenure 501 remains, because 502 has left and 503 is outside the permitted org.
        assertEquals(1, picker.getModel().getEntryEntity("entryentity").size());
        assertEquals("财务部经理", picker.getModel().getEntryRowEntity("entryentity", 0).getString("currentposition"));

        picker.selectEntryRows("entryentity", 0);
        // Selecting the row and running the choose operation closes the picker and copies the
        // tenure into the dismissal fields.
        picker.invokeOperation("donothing_selecttenure");

        assertTrue(picker.isClosed());
        DynamicObject data = bill.getModel().getDataEntity();
        assertEquals(501L, data.getLong("dismisstenure.id"));
        assertEquals(901L, data.getLong("dposition.id"));
        assertEquals("财务部经理", data.getString("dismissposition"));
        // Post type 81 comes from relation 701, found through the tenure's depemp 601.
        assertEquals(81L, data.getLong("dpostype.id"));
        assertEquals(Arrays.asList(start, end, 33L, 71L), Arrays.asList(data.getDate("appointstartdate"),
                data.getDate("appointenddate"), data.getLong("dcompany.id"), data.getLong("dadminorg.id")));
        // Once a dismissal is filled, the appointment date becomes required, and the appointment
        // end date may not precede the tenure's plan start.
        assertEquals(true, bill.getControlState("appointdate", "mustInput"));
        assertEquals(start, bill.getControlState("appointenddate", "minDate"));
    }

    @Test
    void choosingAnAppointmentTenureSetsItsPostTypeAndEmploymentRelationButKeepsAChosenDismissalsPostType() {
        FormView picker = pick("apositionvectorap");
        picker.selectEntryRows("entryentity", 0);
        picker.invokeOperation("donothing_selecttenure");

        DynamicObject data = bill.getModel().getDataEntity();
        // The appointment side takes the tenure, its position name, the relation's post type and
        // the relation itself, and leaves the dismissal empty.
        assertEquals(501L, data.getLong("atenure.id"));
        assertEquals("财务部经理", data.getString("awillposition"));
        assertEquals(81L, data.getLong("apostype.id"));
        assertEquals(701L, data.getLong("empposrel.id"));
        assertNull(data.get("dismisstenure"));

        picker = pick("dpositionvectorap");
        picker.selectEntryRows("entryentity", 0);
        picker.invokeOperation("donothing_selecttenure");
        // The relation's post type changes to 82 between picks, so the second appointment pick
        // must read the relation afresh.
        DynamicObject relation = Store.load("hrpi_empposorgrel", 701L);
        relation.set("postype", named("hbss_postype", 82, "专业岗"));
        save(relation);
        picker = pick("apositionvectorap");
        picker.selectEntryRows("entryentity", 0);
        picker.invokeOperation("donothing_selecttenure");
        // The dismissal keeps 81 from its own pick, while the appointment takes the new 82.
        assertEquals(Arrays.asList(81L, 82L), Arrays.asList(data.getLong("dpostype.id"), data.getLong("apostype.id")));
    }

    @Test
    void choosingWithNoRowSelectedShowsItsMessageAndStaysOpen() {
        FormView picker = pick("dpositionvectorap");
        // The choose operation runs with no row selected.
        picker.invokeOperation("donothing_selecttenure");

        assertFalse(picker.isClosed());
        // The picker reports the error 请选中一行 and stays open.
        assertEquals(Arrays.asList("error: 请选中一行"), picker.getMessages());
    }
}
