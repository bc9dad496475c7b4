// Stand-in for the host platform's entity property: its name is the field key.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
