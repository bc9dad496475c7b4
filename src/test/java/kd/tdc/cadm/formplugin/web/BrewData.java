package kd.tdc.cadm.formplugin.web;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;
import static kd.tdc.cadm.formplugin.web.NominateData.save;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

/** Brew (deliberation) test data put in the store through the host's own save. */
public final class BrewData {
    private BrewData() {
    }

    /** A person (id) with age and service lengths in years, and the person's employee (100 + id). */
    public static DynamicObject employee(long personId, String name, Integer age, String serviceLen, String entServiceLen) {
        DynamicObject person = save(object("hrpi_person", "id", personId, "name", name, "age", age,
                "servicelen", serviceLen == null ? null : new BigDecimal(serviceLen),
                "entservicelen", entServiceLen == null ? null : new BigDecimal(entServiceLen)));
        return save(object("hrpi_employee", "id", 100 + personId, "person", person));
    }

    /** The employee's employment relation on a post field (position "1", job "2", stdposition "3"), then more fields. */
    public static DynamicObject relation(DynamicObject employee, String postField, DynamicObject post, boolean primary, Object... more) {
        String type = "position".equals(postField) ? "1" : "job".equals(postField) ? "2" : "3";
        DynamicObject relation = object("hrpi_empposorgrel", "person", employee.getDynamicObject("person"), "employee", employee,
                postField, post, "apositiontype", type, "isprimary", primary);
        for (int i = 0; i < more.length; i += 2) {
            relation.set((String) more[i], more[i + 1]);
        }
        return save(relation);
    }

    /** A brew bill on a post of the type, with candidate rows of {employee, conclusion}. */
    public static DynamicObject bill(long id, String status, String type, DynamicObject post, Object[]... candidates) {
        String postField = "1".equals(type) ? "brewposition" : "2".equals(type) ? "brewjob" : "brewstandardposition";
        DynamicObject bill = object("cadm_brewbill", "id", id, "billno", "YN-" + id, "brewstatus", status, "positiontype", type, postField, post);
        for (Object[] candidate : candidates) {
            DynamicObject employee = (DynamicObject) candidate[0];
            bill.getDynamicObjectCollection("entryentity").add(object("entryentity", "person", employee.getDynamicObject("person"),
                    "candidate", employee, "brewconclusion", candidate[1]));
        }
        return save(bill);
    }

    /** The six match results (diploma, age, knowledge, skill, ability, experience) of a candidate on a bill. */
    public static void matches(long billId, DynamicObject employee, DynamicObject post, String... results) {
        for (int i = 0; i < results.length; i++) {
            Store.save(object("cadm_brewmatchresult", "brewbill", billId, "candemployee", employee, "matchposition", post,
                    "matchitemnumber", String.valueOf(i + 1), "matchresult", results[i], "personinfo", "现状" + (i + 1),
                    "positionreq", "要求" + (i + 1), "positiontype", "1"));
        }
    }
}
