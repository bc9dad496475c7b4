// Stand-in for the host platform's list column: its field key (a path into the row) and whether it is fixed.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

public class ColumnDesc implements IListColumn {
    private final String fieldKey;
    private boolean fixed;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    @Override
    public String getListFieldKey() {
        return fieldKey;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
