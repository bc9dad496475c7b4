// Stand-in for the host platform's form data model: one DynamicObject. Setting a reference field by id
// (the form's metadata names the entity it points at) gives the referenced object; a value that changes
// fires propertyChanged.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, String> refs;
    private final Consumer<String> changed;

    protected AbstractFormDataModel(DynamicObject data, Map<String, String> refs, Consumer<String> changed) {
        this.data = data;
        this.refs = refs;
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
        String entity = refs.get(key.toLowerCase());
        if (entity != null && value != null && !(value instanceof DynamicObject)) {
            value = new Store.Ref(entity, Store.key(value)).resolve();
        }
        Object old = data.get(key);
        data.set(key, value);
        if (!Objects.equals(old, value)) {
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
}
