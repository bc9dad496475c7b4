package kd.tdc.cadm.formplugin.web;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

/** Nomination test data put in the store through the host's own save. */
public final class NominateData {
    private NominateData() {
    }

    public static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }

    public static DynamicObject person(long id, String number, String name) {
        return save(object("hrpi_person", "id", id, "number", number, "name", name));
    }

    public static DynamicObject named(String entity, long id, String name) {
        return save(object(entity, "id", id, "name", name));
    }

    /** A tenure of the person on a post: type "1" position, "2" job, "3" standard position. */
    public static DynamicObject tenure(long id, DynamicObject person, DynamicObject employee, String type, DynamicObject post) {
        String field = "1".equals(type) ? "position" : "2".equals(type) ? "job" : "standardpost";
        return save(object("cadm_tenure", "id", id, "person", person, "employee", employee, "apositiontype", type,
                field, post, "tenurestatus", "1", "createtime", new Date(id)));
    }

    /** A bill of the kind ("1" appointment, "2" dismissal) in appointment status and bill status. */
    public static DynamicObject bill(long id, String kind, DynamicObject person, String appointStatus, String billStatus) {
        return save(object("cadm_nominatebill", "id", id, "billno", "RM-" + id, "applykind", kind, "person", person,
                "appointstatus", appointStatus, "nominatestatus", billStatus, "createtime", new Date(id * 1000)));
    }
}
