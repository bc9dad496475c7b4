// Stand-in for the host platform's form data model: one DynamicObject. Setting a reference field by id (the
// form's metadata names the entity it points at) gives the referenced object, and a multi-select field set by
// an array of ids gives its rows; a value that changes fires propertyChanged, except between beginInit and
// endInit. An entry field is set on a row of the entry that the metadata gives it.
package kd.bos.entity.datamodel;

import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormMeta;
import kd.bos.servicehelper.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final FormMeta meta;
    private final Consumer<String> changed;
    private boolean initializing;
    private boolean dataChanged;

    protected AbstractFormDataModel(DynamicObject data, FormMeta meta, Consumer<String> changed) {
        this.data = data;
        this.meta = meta;
        this.changed = changed;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        set(data, key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        set(getEntryEntity(meta.entryOf(key)).get(rowIndex), key, value);
    }

    private void set(DynamicObject target, String key, Object value) {
        String entity = meta.refs.get(key.toLowerCase());
        if (entity != null && value instanceof Object[]) {
            value = multi(entity, key, (Object[]) value);
        } else if (entity != null && value != null && !(value instanceof DynamicObject)) {
            value = Long.valueOf(0L).equals(Store.key(value)) ? null : new Store.Ref(entity, Store.key(value)).resolve();
        }
        Object old = target.get(key);
        target.set(key, value);
        if (!initializing && !Objects.equals(old, value)) {
            dataChanged = true;
            changed.accept(key);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            rows.add(new DynamicObject(new DynamicObjectType(entryKey.toLowerCase())));
        }
        return indexes;
    }

    /**
     * New rows from the setter's values, set as the fields are set by setValue; a value for "id" is the row's pk.
     * A row with fewer values than fields leaves the last fields empty.
     */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        boolean wasInitializing = initializing;
        initializing = true;
        for (int r = 0; r < indexes.length; r++) {
            for (int f = 0; f < setter.getFields().size() && f < setter.getRows().get(r).length; f++) {
                set(getEntryRowEntity(entryKey, indexes[r]), setter.getFields().get(f), setter.getRows().get(r)[f]);
            }
        }
        initializing = wasInitializing;
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Whether the user changed the data since it was bound or last marked unchanged. */
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void updateCache() {
    }

    /** A multi-select field set by ids: one row per id, its fbasedataid the referenced object. */
    private static DynamicObjectCollection multi(String entity, String key, Object[] ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key.toLowerCase()));
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", new Store.Ref(entity, Store.key(id)).resolve());
        }
        return rows;
    }
}
