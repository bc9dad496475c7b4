// Stand-in for the host platform's entity property: its name is the field key.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The class of its values; a property that no form metadata declares holds values of any class. */
    default Class<?> getPropertyType() {
        return Object.class;
    }
}
