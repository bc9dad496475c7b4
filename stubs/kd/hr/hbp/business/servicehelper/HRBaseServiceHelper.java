// Stand-in for the HR base layer's entity helper over the store: loaded objects (all their fields, references
// as objects) or flat rows (the selected fields only, dotted paths as they are named, a reference as its id).
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
        return Store.query(entityName, filters).stream().map(row -> flat(row, selectFields)).toArray(DynamicObject[]::new);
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
            pks[i] = Store.save(objs[i]);
        }
        return pks;
    }

    /** A new object of the entity, not yet saved. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(new DynamicObjectType(entityName));
    }
}
