// Replacement for the sibling module's HR data service: employment relations from the store entity
// hrpi_empposorgrel (person, depemp, postype, ...), and the apps' system parameters (defaults from the app's
// metadata).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class ExternalService {
    /** The person's employment relations: id, person_id, depemp_id. */
    public static List<Map<String, Object>> listEmpposorgrels(long personId) {
        return Store.query("hrpi_empposorgrel", new QFilter("person", "=", personId)).stream().map(row -> {
            Map<String, Object> map = new HashMap<>();
            map.put("id", row.getPkValue());
            map.put("person_id", row.getLong("person_id"));
            map.put("depemp_id", row.getLong("depemp_id"));
            return map;
        }).collect(Collectors.toList());
    }

    /** The relations of these employment records: depemp (its id) and postype (the post type's id). */
    public static List<Map<String, Object>> listDataEmpOrgrels(List<Long> depempIds) {
        return Store.query("hrpi_empposorgrel", new QFilter("depemp", "in", depempIds)).stream().map(row -> {
            Map<String, Object> map = new HashMap<>();
            map.put("depemp", row.getLong("depemp_id"));
            DynamicObject postype = row.getDynamicObject("postype");
            map.put("postype", postype == null ? null : postype.getPkValue());
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * The app's system parameter, from the store entity bos_sysparam (app, key, value); when never set, its default
     * from the app's metadata.
     */
    public static Object getSystemParam(String appNumber, String key) {
        return Store.query("bos_sysparam", new QFilter("app", "=", appNumber), new QFilter("key", "=", key)).stream()
                .map(row -> row.get("value")).findFirst()
                .orElseGet(() -> AppMetadataCache.getParamDefault(appNumber, key));
    }

    public static void updateSystemParam(String appNumber, Map<String, Object> params) {
        params.forEach((key, value) -> {
            DynamicObject row = Store.query("bos_sysparam", new QFilter("app", "=", appNumber), new QFilter("key", "=", key))
                    .stream().findFirst().orElseGet(() -> new DynamicObject(new DynamicObjectType("bos_sysparam")));
            row.set("app", appNumber);
            row.set("key", key);
            row.set("value", value);
            Store.save(row);
        });
    }
}
