// Stand-in for the host platform's entity type: it names the entity (or entry) that a DynamicObject belongs to.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.mvc.form.FormMeta;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Its header properties, as the form metadata of the entity declares them (fields); none without metadata. */
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        try {
            FormMeta.of(name).fields.forEach((field, type) -> properties.add(new IDataEntityProperty() {
                public String getName() {
                    return field;
                }

                public Class<?> getPropertyType() {
                    return type;
                }
            }));
        } catch (IllegalArgumentException noMetadata) {
            // an entity without form metadata declares no properties
        }
        return properties;
    }
}
