// Stand-in for the host platform's business data service: loads bills from the store by pk.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormMeta;

public class BusinessDataServiceHelper {
    /** pk -> the loaded bill of the form's entity; pks not in the store are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(FormMeta.of(entityName).entity(), pk);
            if (bill != null) {
                bills.put(pk, bill);
            }
        }
        return bills;
    }
}
