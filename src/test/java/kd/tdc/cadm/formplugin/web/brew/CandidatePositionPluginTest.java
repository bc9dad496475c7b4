/*
 * Checks the candidate position form: opened with a person id, it lists that person's current
 * employment records with organisation, position, standard position, job, position type, years of
 * service and management flag. The test seeds the Store through the BrewData and NominateData
 * helpers, opens the form through HostSupport once per person, and reads the entry rows back. One
 * person has four records, one of them ended; a second has a single record on a managed position;
 * a third has none.
 */
package kd.tdc.cadm.formplugin.web.brew;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static kd.tdc.cadm.formplugin.web.BrewData.employee;
import static kd.tdc.cadm.formplugin.web.BrewData.relation;
import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.named;
import static kd.tdc.cadm.formplugin.web.NominateData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;
import kd.tdc.cadm.formplugin.web.HostSupport;

/** A candidate's employment records, management posts flagged. */
class CandidatePositionPluginTest {

    /**
     * Each call opens a fresh view that reads whatever the Store holds at that moment; the person
     * id goes in as the "candidatepersonid" custom parameter, as a String.
     */
    private static FormView open(String personId) {
        return HostSupport.open(new FormShowParameter(), "cadm_candidateposition", singletonMap("candidatepersonid", personId));
    }

    @Test
    void listsEveryCurrentRecordOfThePersonWithItsYearsAndManagementFlag() throws Exception {
        // The Store is shared static state, so it is cleared first to keep fixtures from other
        // tests out of the lists.
        Store.clear();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject zhang = employee(1, "张伟", 45, null, null);
        DynamicObject li = employee(2, "李娜", 38, null, null);
        // Employee 3 gets no relation at all and backs the empty-list check at the end.
        employee(3, "王强", 30, null, null);
        // The one managed position is shared by two relations, so both people's rows are expected
        // to read its ismanage flag.
        DynamicObject managedFinance = save(object("hbpm_position", "id", 901L, "name", "财务部经理", "ismanage", true));
        // Started 400 days ago, this record is expected to show servicelen "1.1" and position type
        // "1", because it is a "position" relation.
        relation(zhang, "position", named("hbpm_position", 902, "会计主管"), true, "adminorg", named("bos_adminorg", 71, "财务部"),
                "startdate", new Date(System.currentTimeMillis() - 400L * 24 * 3600 * 1000));
        // A standard-position record started 730 days ago is expected as type "3", servicelen "2",
        // and managed because its stdposition object carries ismanage true.
        relation(zhang, "stdposition", save(object("hbpm_stdposition", "id", 921L, "name", "审计主管", "ismanage", true)), false,
                "startdate", new Date(System.currentTimeMillis() - 730L * 24 * 3600 * 1000));
        // This record has already ended and does not appear in the expected rows, so ended records
        // must be left out even on a managed position.
        relation(zhang, "position", managedFinance, true, "startdate", day.parse("2018-01-01"), "enddate", day.parse("2019-12-31"));
        // With no start date, the job record is expected to show servicelen "0" and position type
        // "2".
        relation(zhang, "job", save(object("hbjm_job", "id", 911L, "name", "会计", "ismanage", false)), false);
        relation(li, "position", managedFinance, true);

        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject row : open("1").getModel().getEntryEntity("entryentity")) {
            // toPlainString fixes the compared text, so the scale the plugin gives servicelen
            // matters here: "1.1", "2" and "0", not "2.0".
            rows.add(asList(row.getString("adminorg.name"), row.getString("position.name"), row.getString("stdposition.name"),
                    row.getString("job.name"), row.get("positiontype"), ((BigDecimal) row.get("servicelen")).toPlainString(), row.get("ismanage")));
        }
        // The expected order is the insertion order of the current records, with the ended one
        // dropped.
        assertEquals(asList(asList("财务部", "会计主管", null, null, "1", "1.1", false), asList(null, null, "审计主管", null, "3", "2", true),
                asList(null, null, null, "会计", "2", "0", false)), rows);
        // Person 2's only record is on the managed position, so its single row must be flagged
        // true.
        assertEquals(asList(true), asList(open("2").getModel().getEntryEntity("entryentity").get(0).get("ismanage")));
        // A person with no relations must produce an empty entry, not an error.
        assertTrue(open("3").getModel().getEntryEntity("entryentity").isEmpty());
    }
}
