// Stand-in for the host platform's schemaless data object: its type names the entity, its values sit in a map.
// Getters read dotted paths through references ("person.name"), "x_id" gives the id of reference x, property
// names are case-insensitive, and a missing value reads as null / 0 / false as the getter's type needs.
// A reference that the store saved by id (Store.Ref) is loaded from the store when it is first read.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.Store;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The host's own view of the stored values (lower-case property names); not part of the plug-in API. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public void set(String prop, Object value) {
        values.put(prop.toLowerCase(Locale.ROOT), value);
    }

    public Object get(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            Object value = values.get(key);
            if (value instanceof Store.Ref) {
                value = ((Store.Ref) value).resolve();
                values.put(key, value);
            }
            return value;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            if (ref instanceof Store.Ref) {
                return ((Store.Ref) ref).getId();
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        return toBigDecimal(get(path)).longValue();
    }

    public int getInt(String path) {
        return toBigDecimal(get(path)).intValue();
    }

    public BigDecimal getBigDecimal(String path) {
        return toBigDecimal(get(path));
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    public LocaleString getLocaleString(String path) {
        Object value = get(path);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** Entry and multi-select rows; an entry that holds no rows yet is created empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        if (value == null && path.indexOf('.') < 0) {
            value = new DynamicObjectCollection(new DynamicObjectType(path.toLowerCase(Locale.ROOT)));
            set(path, value);
        }
        return (DynamicObjectCollection) value;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private transient DataEntityState dataEntityState;

    /** Its change state, which the store does not keep. */
    public DataEntityState getDataEntityState() {
        if (dataEntityState == null) {
            dataEntityState = new DataEntityState();
        }
        return dataEntityState;
    }
}
