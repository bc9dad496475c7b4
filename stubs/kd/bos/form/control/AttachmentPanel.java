// Stand-in for the host platform's attachment panel control.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    public void setCollapse(boolean collapse) {
        setState("collapse", collapse);
    }

    /** The panel shows these files. */
    public void bindData(List<Map<String, Object>> attachments) {
        setState("attachments", attachments);
    }

    public void upload(List<Map<String, Object>> attachments) {
        setState("attachments", attachments);
    }
}
