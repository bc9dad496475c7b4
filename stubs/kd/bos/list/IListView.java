// Stand-in for the host platform's list view, as plug-ins see it (kd.bos.mvc.list.ListView implements it).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    String getBillFormId();
}
