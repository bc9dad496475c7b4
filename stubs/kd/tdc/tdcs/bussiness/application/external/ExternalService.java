// Replacement for the sibling module's HR data service: employment relations from the store entity
// hrpi_empposorgrel (person, depemp, postype, ...).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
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
}
