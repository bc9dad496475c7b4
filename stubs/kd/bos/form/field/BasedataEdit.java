// Stand-in for the host platform's reference field control. click() opens its picker (control state "picker"):
// the listeners hear beforeF7Select, and the rows of the entity that the form's metadata gives the field,
// narrowed by the control's filter and theirs, are what the picker offers (control state "pickerRows"). It has
// no pick of its own: a run or a test sets the user's choice on the model.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void setQFilter(QFilter filter) {
        qFilter = filter;
        setState("qFilter", filter);
    }

    public void click() {
        setState("picker", Boolean.TRUE);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, () -> key);
        f7Listeners.forEach(listener -> listener.beforeF7Select(event));
        String entity = FormMeta.of(view.getFormShowParameter().getFormId()).refs.get(key);
        if (entity != null) {
            List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
            filters.add(qFilter);
            setState("pickerRows", Store.query(entity, filters.toArray(new QFilter[0])));
        }
    }
}
