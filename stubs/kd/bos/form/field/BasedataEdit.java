// Stand-in for the host platform's base-data field control: the filter that limits what its picker offers.
package kd.bos.form.field;

import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    public void setQFilter(QFilter filter) {
        setState("qFilter", filter);
    }
}
