// Stand-in for the host platform's control: a key on a view. What a control is told to show (visible,
// enabled, collapsed, text, ...) is kept by its view as control state, so a run or a test can read it.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        ((FormView) view).addClickListener(key, listener);
    }

    protected void setState(String name, Object value) {
        ((FormView) view).setControlState(key, name, value);
    }
}
