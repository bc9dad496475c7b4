// Stand-in for the host platform's selected list row; two rows are equal when their primary keys are.
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.servicehelper.Store;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListSelectedRow
                && Objects.equals(Store.key(primaryKeyValue), Store.key(((ListSelectedRow) other).primaryKeyValue));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(Store.key(primaryKeyValue));
    }
}
