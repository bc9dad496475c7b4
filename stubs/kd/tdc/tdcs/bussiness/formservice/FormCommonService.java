// Replacement for the sibling module's list form service: the list shows the given field as a column (added
// when absent), and the columns from the left up to it are fixed.
package kd.tdc.tdcs.bussiness.formservice;

import java.util.List;

import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;

public class FormCommonService {
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args, String fieldKey) {
        List<IListColumn> columns = args.getListColumns();
        if (columns.stream().noneMatch(column -> fieldKey.equals(column.getListFieldKey()))) {
            columns.add(0, new ColumnDesc(fieldKey));
        }
        for (IListColumn column : columns) {
            column.setFixed(true);
            if (fieldKey.equals(column.getListFieldKey())) {
                break;
            }
        }
    }
}
