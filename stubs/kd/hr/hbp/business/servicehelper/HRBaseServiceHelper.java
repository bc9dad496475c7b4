// Stand-in for the HR base layer's entity helper over the store: loaded objects (all their fields, references
// as objects) or flat rows (the selected fields only, dotted paths as they are named, a reference as its id;
// one row per entry or multi-select row that a selected path runs through).
// A save keeps a reference field (as the entity's form metadata names it) that holds a bare id as that reference.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entityName, filters);
        if (orderBy != null) {
            rows.sort(kd.bos.mvc.list.ListDataProvider.order(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.query(entityName, filters).stream().flatMap(row -> flatRows(row, selectFields).stream())
                .toArray(DynamicObject[]::new);
    }

    /** A selected path through entry or multi-select rows gives one flat row per row it runs through. */
    private List<DynamicObject> flatRows(DynamicObject row, String selectFields) {
        for (String field : selectFields.split(",")) {
            String head = field.trim().split("\\.")[0];
            Object rows = row.get(head);
            if (field.contains(".") && rows instanceof DynamicObjectCollection && !((DynamicObjectCollection) rows).isEmpty()) {
                List<DynamicObject> flats = new ArrayList<>();
                for (DynamicObject element : (DynamicObjectCollection) rows) {
                    row.set(head, element);
                    flats.add(flat(row, selectFields));
                }
                return flats;
            }
        }
        return Collections.singletonList(flat(row, selectFields));
    }

    private DynamicObject flat(DynamicObject row, String selectFields) {
        DynamicObject flat = new DynamicObject(new DynamicObjectType(entityName));
        flat.set("id", row.getPkValue());
        for (String field : selectFields.split(",")) {
            Object value = row.get(field.trim());
            flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return flat;
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.save(refer(objs[i]));
        }
        return pks;
    }

    /** A new object of the entity, not yet saved. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    private DynamicObject refer(DynamicObject obj) {
        try {
            refer(obj, FormMeta.of(entityName).refs);
        } catch (IllegalArgumentException noMetadata) {
            // an entity without form metadata keeps its values as they are
        }
        return obj;
    }

    private static void refer(DynamicObject obj, Map<String, String> refs) {
        obj.values().replaceAll((field, value) -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> refer(row, refs));
            } else if (refs.containsKey(field) && Store.key(value) instanceof Long) {
                return Long.valueOf(0L).equals(Store.key(value)) ? null : new Store.Ref(refs.get(field), Store.key(value));
            }
            return value;
        });
    }
}
