// Stand-in for the host platform's multi-select reference field control: click() opens its picker as a
// BasedataEdit does; the rows the user picks there (pick) become the field's value, then the listeners hear
// afterF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;

public class MulBasedataEdit extends BasedataEdit {
    private final List<AfterF7SelectListener> afterF7Listeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7Listeners.add(listener);
    }

    /** The user picks these rows (ids) in the open picker. */
    public void pick(Object... ids) {
        view.getModel().setValue(key, ids);
        AfterF7SelectEvent event = new AfterF7SelectEvent(this);
        afterF7Listeners.forEach(listener -> listener.afterF7Select(event));
    }
}
