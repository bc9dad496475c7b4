// Stand-in for the HR base layer's data-object helpers.
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    /** Each property of the object (its name) with its value. */
    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        obj.values().keySet().forEach(name -> map.put(name, obj.get(name)));
        return map;
    }
}
