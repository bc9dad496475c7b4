// Stand-in for the host platform's database: one in-memory store, entity name -> id -> DynamicObject.
// Every host data call goes through it. A save with no id gets the next id; loads and queries hand out
// copies, so nothing changes until it is saved. A reference to a stored object is kept by id (Ref) and
// read back from the store, so it always shows the referenced object as it is now.
package kd.bos.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static long nextId = 1000000L;

    private Store() {
    }

    /** A reference saved by id; reading it loads the referenced object (or an object holding only its id). */
    public static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String entity;
        private final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public Object getId() {
            return id;
        }

        public DynamicObject resolve() {
            DynamicObject loaded = load(entity, id);
            if (loaded == null) {
                loaded = new DynamicObject(new DynamicObjectType(entity));
                loaded.set("id", id);
            }
            return loaded;
        }
    }

    public static synchronized Object save(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            pk = nextId++;
        } else if (pk instanceof Long && (Long) pk >= nextId) {
            nextId = (Long) pk + 1;
        }
        obj.set("id", pk);
        DynamicObject stored = copy(obj);
        byReference(stored);
        table(obj.getDynamicObjectType().getName()).put(pk, stored);
        return pk;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    /** Copies of the stored objects that pass every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject row = copy(stored);
            boolean pass = true;
            for (QFilter filter : filters) {
                pass = pass && (filter == null || filter.test(row));
            }
            if (pass) {
                result.add(row);
            }
        }
        return result;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    /** Ids are kept as Long wherever they are numbers, so 12, 12L and "12" name the same row. */
    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static void byReference(DynamicObject obj) {
        for (Map.Entry<String, Object> entry : obj.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::byReference);
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                String entity = ref.getDynamicObjectType().getName();
                Object id = key(ref.getPkValue());
                if (id != null && table(entity).containsKey(id)) {
                    entry.setValue(new Ref(entity, id));
                } else {
                    byReference(ref);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy " + obj, e);
        }
    }

    /** What the store holds now, for restore (a transaction that is rolled back). */
    public static synchronized Object snapshot() {
        return copy((Serializable) tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }
}
