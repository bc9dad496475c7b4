// Stand-in for the host platform's panel (container) control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }

    private final List<Control> items = new ArrayList<>();

    /** The controls the panel holds. */
    public List<Control> getItems() {
        return items;
    }
}
