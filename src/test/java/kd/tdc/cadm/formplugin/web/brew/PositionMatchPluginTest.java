/*
 * Checks the candidate's position match card and the match detail it opens. Before each test the
 * Store gets person 1 with two position relations, one of them ended, plus two match records, 31
 * and 32, against position 901. Each card is opened with the brew bill id and fixed employee,
 * person, position type and position parameters. The card's per-item labels are read through
 * shown(), and a click on the detail button must open the detail form in view mode.
 */
package kd.tdc.cadm.formplugin.web.brew;

import static java.util.Arrays.asList;
import static kd.tdc.cadm.formplugin.web.BrewData.employee;
import static kd.tdc.cadm.formplugin.web.BrewData.matches;
import static kd.tdc.cadm.formplugin.web.BrewData.relation;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

/** A candidate's match card and the match detail it opens. */
class PositionMatchPluginTest {
    /**
     * This order fixes both the order of the list that shown() returns and the control keys it
     * builds, such as "agematch2".
     */
    private static final String[] ITEMS = {"diploma", "age", "knowledge", "skill", "ability", "exp"};

    @BeforeEach
    void fillStore() {
        Store.clear();
        DynamicObject finance = named("hbpm_position", 901, "财务部经理");
        DynamicObject zhang = employee(1, "张伟", 45, null, null);
        // This relation carries an end date at the epoch, and the detail header is expected to
        // name the other position, 902, so ended relations must not count as the person's
        // position.
        relation(zhang, "position", named("hbpm_position", 903, "出纳"), true, "adminorg", named("bos_adminorg", 72, "总务部"), "enddate", new Date(0));
        relation(zhang, "position", named("hbpm_position", 902, "会计主管"), true, "adminorg", named("bos_adminorg", 71, "财务部"));
        // Record 31's six values map position by position to the expected labels [2,3,1,2,2,3] at
        // the first assertion, so "10" shows label 2, "20" shows label 3 and "30" shows label 1.
        matches(31, zhang, finance, "10", "20", "30", "10", "10", "20");
        // All six values are "20", so every item is expected to show label 3.
        matches(32, zhang, finance, "20", "20", "20", "20", "20", "20");
    }

    private static FormView open(String brewBillId) {
        Map<String, Object> params = new HashMap<>();
        params.put("brewbillid", brewBillId);
        params.put("employeeid", "101");
        params.put("personid", "1");
        params.put("positiontype", "1");
        // The position is passed as a Long, not a String, unlike the other parameters.
        params.put("candcardposition", 901L);
        return HostSupport.open(new FormShowParameter(), "cadm_positionmatch", params);
    }

    /** The label shown for each match item: 1 default, 2 fit, 3 unfit. */
    private static List<Integer> shown(FormView card) {
        // Only labels whose visible state is exactly Boolean.TRUE count, so unset (null) and false
        // states are skipped alike; a card with one visible label per item yields six entries.
        List<Integer> shown = new ArrayList<>();
        for (String item : ITEMS) {
            for (int label = 1; label <= 3; label++) {
                if (Boolean.TRUE.equals(card.getControlState(item + "match" + label, "visible"))) {
                    shown.add(label);
                }
            }
        }
        return shown;
    }

    @Test
    void theCardShowsFitOrUnfitPerItemAndOpensTheMatchDetail() {
        FormView card = open("31");
        assertEquals(asList(2, 3, 1, 2, 2, 3), shown(card));
        // With match results present the plugin leaves the button's visibility unset (null) rather
        // than setting it true; compare the false expected when no results exist.
        assertNull(card.getControlState("matchdetail", "visible"));
        assertEquals(asList(3, 3, 3, 3, 3, 3), shown(open("32")));

        // Clicking the button must show exactly one new form, taken here as the first shown form.
        card.click("matchdetail");
        FormView detail = card.getShownForms().get(0);
        assertEquals(OperationStatus.VIEW, detail.getFormShowParameter().getStatus());
        DynamicObject header = detail.getModel().getDataEntity();
        // The header must hold the person, the brewed position 901, the person's current (not
        // ended) position 902 with its organisation 71, and a fixed caption on the positioninfo
        // control.
        assertEquals(asList("张伟", "财务部经理", "会计主管", "财务部", "酝酿岗位要求"), asList(header.getString("person.name"),
                header.getString("brewposition.name"), header.getString("personposition.name"), header.getString("candcardadminorg.name"),
                detail.getControlState("positioninfo", "caption")));
        // Row index 2 is the third item, knowledge; its key "3" and its personinfo and
        // positioninfo texts carry that same ordinal, and matchresult is expected to stay null.
        DynamicObject knowledge = detail.getModel().getEntryRowEntity("matchentry", 2);
        assertEquals(asList("3", "知识", "现状3", "要求3", null), asList(knowledge.get("itemkey"), knowledge.get("matchitem"),
                knowledge.get("personinfo"), knowledge.getString("positioninfo"), knowledge.get("matchresult")));
    }

    @Test
    void withoutMatchResultsTheDetailButtonIsHidden() {
        // Bill 33 has no match records, so the button must be hidden explicitly (false) and no
        // label may be visible at all.
        FormView card = open("33");
        assertEquals(false, card.getControlState("matchdetail", "visible"));
        assertEquals(new ArrayList<>(), shown(card));
    }
}
