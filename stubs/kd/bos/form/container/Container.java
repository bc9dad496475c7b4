// Stand-in for the host platform's panel (container) control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }
}
