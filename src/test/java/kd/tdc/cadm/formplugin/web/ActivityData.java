package kd.tdc.cadm.formplugin.web;

import static kd.tdc.cadm.formplugin.web.HostSupport.object;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.Store;

/** Users and activity bills (publicity, review) of a nomination, put in the store through the host's own save. */
public final class ActivityData {
    public static final long DAY = 24L * 3600 * 1000;

    private ActivityData() {
    }

    public static DynamicObject user(long id, String name, String number) {
        return NominateData.save(object("bos_user", "id", id, "name", name, "number", number));
    }

    /** An empty store with the users 刘洋 (1) and 王芳 (2) and the code rules of the publicity and issue batches. */
    public static void usersAndCodeRules() {
        Store.clear();
        user(1, "刘洋", "U001");
        user(2, "王芳", "U002");
        for (Object[] rule : new Object[][] {{"cadm_publicity", "GSPC", 4, 6}, {"cadm_publicitybasebill", "GSWJ", 3, 1}, {"cadm_appointissue", "QF", 3, 8}}) {
            NominateData.save(object("bos_coderule", "entity", rule[0], "prefix", rule[1], "length", rule[2], "serial", rule[3]));
        }
    }

    /** An activity bill of the entity with its bill number, person, nomination, handlers and fields. */
    public static DynamicObject bill(String entity, long id, DynamicObject nominateBill, long[] handlers, Object... fields) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long handler : handlers) {
            rows.add(object("handler", "fbasedataid", Store.load("bos_user", handler)));
        }
        DynamicObject bill = object(entity, fields);
        bill.set("id", id);
        bill.set("billno", entity.substring(5, 7).toUpperCase() + "-" + id);
        bill.set("nominatebill", nominateBill);
        bill.set("person", nominateBill.get("person"));
        bill.set("handler", rows);
        bill.set("createtime", new Date(id * 1000));
        return NominateData.save(bill);
    }

    public static FormView lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The shown child form of that form id (the last one). */
    public static FormView shown(FormView view, String formId) {
        FormView found = null;
        for (FormView child : view.getShownForms()) {
            found = formId.equals(child.getFormShowParameter().getFormId()) ? child : found;
        }
        return found;
    }
}
