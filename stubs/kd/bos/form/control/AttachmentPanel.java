// Stand-in for the host platform's attachment panel control.
package kd.bos.form.control;

public class AttachmentPanel extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }
}
