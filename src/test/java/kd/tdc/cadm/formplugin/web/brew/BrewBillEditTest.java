/*
 * Drives the cadm_brewbill edit form through HostSupport.open and checks what it shows and stores.
 * Before each test fillStore rebuilds the store: positions 901 (managerial) and 902, employees
 * 1-3, their job and post relations, bill 31 with two candidate rows, bill 32 with one, and match
 * results per bill. Tests act on the view with click, setValue and invokeOperation, then read
 * model values and control states. The helpers values, column, counts and paging flatten these
 * into lists, so one assertEquals checks several fields.
 */
package kd.tdc.cadm.formplugin.web.brew;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyMap;
import static kd.tdc.cadm.formplugin.web.BrewData.bill;
import static kd.tdc.cadm.formplugin.web.BrewData.employee;
import static kd.tdc.cadm.formplugin.web.BrewData.matches;
import static kd.tdc.cadm.formplugin.web.BrewData.relation;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

/** The brew bill: candidate cards with their counts, and the cadres holding the bill's post. */
class BrewBillEditTest {
    /**
     * Keys of the card sections. Tests append "#" and a card row index to check each row's
     * visibility state.
     */
    private static final String[] SECTIONS = {"cardflexage", "cardpos", "cardmanagepos", "cardflexservicelen", "cardflexentservicelen", "cardflexjoblevel"};
    private DynamicObject zhang;

    @BeforeEach
    void fillStore() throws Exception {
        Store.clear();
        DynamicObject finance = save(object("hbpm_position", "id", 901L, "name", "财务部经理", "ismanage", true));
        DynamicObject accounting = named("hbpm_position", 902, "会计主管");
        zhang = employee(1, "张伟", 45, "20.04", "10.0");
        DynamicObject li = employee(2, "李娜", 38, "12.5", "3.25");
        employee(3, "王强", null, null, null);
        DynamicObject male = named("hbss_sex", 1010, "男");
        // Persons 1 and 3 get gender 1010; person 2 keeps the gender given by employee(), which
        // shows as 1030 in the assertions.
        for (long id : new long[] {1, 3}) {
            DynamicObject person = Store.load("hrpi_person", id);
            person.set("gender", male);
            save(person);
        }
        // Employee 1's sequence M, level 3 and grade A give the card job level "M3-A". Employee 2
        // below has no grade and gets "M4".
        save(object("hrpi_empjobrel", "employee", zhang, "person", zhang.get("person"), "jobseq", named("hbjm_jobseq", 31, "M"),
                "joblevel", named("hbjm_joblevel", 41, "3"), "jobgrade", named("hbjm_jobgrade", 51, "A")));
        save(object("hrpi_empjobrel", "employee", li, "person", li.get("person"), "jobseq", Store.load("hbjm_jobseq", 31L),
                "joblevel", named("hbjm_joblevel", 42, "4")));
        // Employee 1 holds 901 as primary with depemp 9101, and 902 only through a relation that
        // ended at the epoch. Employee 2 holds 902 as primary with depemp 9102. The stored depemp
        // ids checked after the save come from these relations.
        relation(zhang, "position", finance, true, "adminorg", named("bos_adminorg", 71, "财务部"), "depemp", named("hrpi_depemp", 9101, "财务"));
        relation(zhang, "position", accounting, false, "enddate", new Date(0));
        relation(li, "position", accounting, true, "depemp", named("hrpi_depemp", 9102, "会计"));
        // The rows are employee 2 with pass flag "1", then employee 1 with "0". Row index 1 is
        // therefore employee 1, and its comment and handler 7 appear on card 1.
        DynamicObject bill = bill(31, "1", "1", finance, new Object[] {li, "1"}, new Object[] {zhang, "0"});
        DynamicObject zhangRow = bill.getDynamicObjectCollection("entryentity").get(1);
        zhangRow.set("brewcomment", "经验不足");
        zhangRow.set("nomhandler", named("bos_user", 7, "组织部"));
        // A second save stores the comment and handler set on the row after bill() returned it.
        save(bill);
        // Bill 32's single row has no conclusion, so it counts as pending when the bill is viewed.
        bill(32, "1", "1", finance, new Object[] {zhang, null});
        // Bill 31 gets "10" for every item except the second, which gets "20"; bill 32 gets "20"
        // everywhere. Card 1 of bill 31 and the card of bill 32 show these values.
        matches(31, zhang, finance, "10", "20", "10", "10", "10", "10");
        matches(32, zhang, finance, "20", "20", "20", "20", "20", "20");
    }

    /**
     * Opens the stored bill by primary key; the tests pass null or VIEW as the status.
     */
    private static FormView open(long billId, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(billId);
        parameter.setStatus(status);
        return HostSupport.open(parameter, "cadm_brewbill", emptyMap());
    }

    private static List<Object> values(DynamicObject row, String... fields) {
        List<Object> values = new ArrayList<>();
        for (String field : fields) {
            values.add(row.get(field));
        }
        return values;
    }

    /**
     * One value per entry row, in row order.
     */
    private static List<Object> column(FormView bill, String entry, String field) {
        return bill.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /**
     * The order is: candidate, pass, not-pass and no-conclusion label texts, then the header
     * fields candidatenum and brewpassnum. For bill 31 as stored that gives "2","1","1","0",2,1.
     */
    private static List<Object> counts(FormView bill) {
        return asList(bill.getControlState("lblcandidatenum", "text"), bill.getControlState("lblpassnum", "text"),
                bill.getControlState("lblnotpassnum", "text"), bill.getControlState("lblconclusionnum", "text"),
                bill.getModel().getValue("candidatenum"), bill.getModel().getValue("brewpassnum"));
    }

    @Test
    void addingCandidatesKeepsTheCardsAndAppendsThePickedPeopleWithTheirDataUntilSaved() {
        FormView bill = open(31, null);
        // Cards follow the bill's row order.
        assertEquals(asList("李娜", "张伟"), column(bill, "candidateentry", "candcardperson.name"));
        DynamicObject card = bill.getModel().getEntryRowEntity("candidateentry", 1);
        // Employee 1's card carries employee id 101. Age 45 is shown as "45", and service lengths
        // "20.04" and "10.0" are shown as "20" and "10".
        assertEquals(asList(101L, "财务部", "财务部经理", "1", "45", 1010L, "20", "10", "M3-A", "1", "1", "1", "0", "经验不足", 7L),
                values(card, "candcardemployee_id", "candcardadminorg.name", "candcardposition.name", "candcardpositiontype",
                        "candcardage", "candcardgender_id", "candcardservicelen", "candcardentservicelen", "candcardjoblevel", "candcardposnum",
                        "candcardmanageposnum", "candcardismanagepos", "isbrewpass", "candbrewcomment", "nominatehandler_id"));
        assertEquals(asList("10", "20", "10", "10", "10", "10"), values(card, "diplomaismatch", "ageismatch", "knowledgeismatch",
                "skillismatch", "abilityismatch", "expismatch"));
        // Employee 2's entry service length "3.25" is shown as "3.3". It has no match data, so
        // diplomaismatch stays null.
        assertEquals(asList(1030L, "12.5", "3.3", "M4", "0", null), values(bill.getModel().getEntryRowEntity("candidateentry", 0),
                "candcardgender_id", "candcardservicelen", "candcardentservicelen", "candcardjoblevel", "candcardmanageposnum", "diplomaismatch"));
        // Card 0's managerial-post section is hidden, matching its manageposnum of "0".
        assertEquals(false, bill.getControlState("cardmanagepos#0", "visible"));

        // The picker opens preset with the current candidates, 102 and 101. Setting 101, 102 and
        // 103 appends only 103, so existing cards are not duplicated.
        bill.click("addcandidate");
        assertEquals(true, bill.getControlState("addcandf7", "picker"));
        assertEquals(asList(102L, 101L), column(bill, "addcandf7", "fbasedataid_id"));
        bill.getModel().setValue("addcandf7", new Object[] {101L, 102L, 103L});

        assertEquals(asList("李娜", "张伟", "王强"), column(bill, "candidateentry", "candcardperson.name"));
        // Employee 3 has no age or service data, so its card shows "0", an empty job level and no
        // conclusion.
        assertEquals(asList("0", "0", "0", "", null), values(bill.getModel().getEntryRowEntity("candidateentry", 2),
                "candcardage", "candcardposnum", "candcardservicelen", "candcardjoblevel", "isbrewpass"));
        // Every section of the new card 2 is hidden, while card 1 gets no visibility state at all.
        for (String section : SECTIONS) {
            assertEquals(false, bill.getControlState(section + "#2", "visible"), section);
            assertNull(bill.getControlState(section + "#1", "visible"), section);
        }
        // There are now three candidates, with one pass, one not-pass and one without a
        // conclusion; the header holds 3 and 1.
        assertEquals(asList("3", "1", "1", "1", 3, 1), counts(bill));

        // After the save and a reopen, order, comments and conclusions are kept. Employee 3 has no
        // post relation with a depemp, so its stored depemp id is 0.
        bill.getModel().setValue("candbrewcomment", "待定", 2);
        bill.invokeOperation("save");
        FormView reopened = open(31, null);
        assertEquals(asList("李娜", "张伟", "王强"), column(reopened, "candidateentry", "candcardperson.name"));
        assertEquals(asList(null, "经验不足", "待定"), column(reopened, "candidateentry", "candbrewcomment"));
        assertEquals(asList("1", "0", null), column(reopened, "candidateentry", "isbrewpass"));
        assertEquals(asList(9102L, 9101L, 0L), Store.load("cadm_brewbill", 31L).getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("depemp_id")).collect(Collectors.toList()));
    }

    @Test
    void countsFollowTheConclusionsAndReachTheHeaderFieldsOnlyWhileEditing() {
        FormView bill = open(31, null);
        // Changing card 1 from "0" to "1" moves one count from not-pass to pass:
        // "2","2","0","0",2,2.
        assertEquals(asList("2", "1", "1", "0", 2, 1), counts(bill));
        bill.getModel().setValue("isbrewpass", "1", 1);
        assertEquals(asList("2", "2", "0", "0", 2, 2), counts(bill));

        // In VIEW status the labels still count bill 32's pending row, but the header fields stay
        // null.
        FormView viewed = open(32, OperationStatus.VIEW);
        assertEquals(asList("1", "0", "0", "1", null, null), counts(viewed));
        assertEquals(asList("20"), column(viewed, "candidateentry", "diplomaismatch"));
    }

    @Test
    void onANewBillPickedCandidatesBecomeCardsCountedIntoTheHeaderAndStayOnceAfterARefresh() {
        // A new bill with no primary key.
        FormView bill = HostSupport.open(new BillShowParameter(), "cadm_brewbill", emptyMap());
        bill.click("addcandidate");
        bill.getModel().setValue("addcandf7", new Object[] {101L});
        assertEquals(asList("张伟"), column(bill, "candidateentry", "candcardperson.name"));
        // One candidate without a conclusion gives "1","0","0","1", with 1 and 0 in the header.
        assertEquals(asList("1", "0", "0", "1", 1, 0), counts(bill));
        bill.invokeOperation("save");
        // After the save, a refresh still shows the card once.
        bill.invokeOperation("refresh");
        assertEquals(asList("张伟"), column(bill, "candidateentry", "candcardperson.name"));
    }

    @Test
    void cadresHoldingThePostArePagedTenAPage() {
        // Twelve current holders (ids 11-22) and one holder whose relation ended at the epoch;
        // bill 33 has no candidate rows.
        DynamicObject audit = named("hbpm_position", 904, "审计部长");
        for (long id = 11; id <= 22; id++) {
            relation(employee(id, "干部" + id, (int) id + 20, "8.21", null), "position", audit, true);
        }
        relation(employee(23, "前任", 60, null, null), "position", audit, true, "enddate", new Date(0));
        bill(33, "1", "1", audit);
        FormView bill = open(33, null);
        // Only the twelve current holders are counted.
        assertEquals("共12条", bill.getControlState("totalnum", "text"));
        // Twelve holders at ten a page give 2 pages: page 1 has previous disabled and next
        // enabled.
        assertEquals(asList(1, 2, false, true, true, true), paging(bill));
        List<Object> holders = column(bill, "pospersonentry", "posperson.name");
        DynamicObject row = bill.getModel().getEntryRowEntity("pospersonentry", 0);
        // Each holder's age, as text, equals its person id plus 20, as set by employee() above.
        assertEquals(String.valueOf(row.getLong("posperson.id") + 20), row.get("posperage"));
        // Service length "8.21" is shown as "8.3"; a null entry service length is shown as "0".
        assertEquals(asList("8.3", "0"), values(row, "posperservicelen", "posperentservicelen"));

        // On page 2 previous is enabled and next is disabled. The two pages together hold all
        // twelve distinct holders and never the ended one.
        bill.click("nextpage");
        assertEquals(asList(2, 2, true, false, true, true), paging(bill));
        holders.addAll(column(bill, "pospersonentry", "posperson.name"));
        assertEquals(12, new HashSet<>(holders).size());
        assertEquals(false, holders.contains("前任"));

        // On 902 only employee 2 is listed, because employee 1's relation there has ended. With
        // one page both buttons are disabled and the paging bar is hidden, but the total stays
        // visible.
        bill.getModel().setValue("brewposition", 902L);
        assertEquals(asList("李娜"), column(bill, "pospersonentry", "posperson.name"));
        assertEquals(asList(1, 1, false, false, false, true), paging(bill));
        // Position type "2" hides both the paging bar and the total.
        bill.getModel().setValue("positiontype", "2");
        assertEquals(asList(false, false), asList(bill.getControlState("pagingflex", "visible"), bill.getControlState("totalcadres", "visible")));
    }

    /**
     * Returns the current page, total pages, the previous and next enable states, then the
     * visibility of the paging bar and of the total.
     */
    private static List<Object> paging(FormView bill) {
        return asList(bill.getModel().getValue("currentpage"), bill.getModel().getValue("totalpage"), bill.getControlState("prepage", "enable"),
                bill.getControlState("nextpage", "enable"), bill.getControlState("pagingflex", "visible"), bill.getControlState("totalcadres", "visible"));
    }
}
