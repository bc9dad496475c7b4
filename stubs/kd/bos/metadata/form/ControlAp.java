// Stand-in for the host platform's control layout metadata: a control's key, the runtime control it builds and
// the metadata map that a view takes to show it (IFormView.updateControlMetadata).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public abstract Control buildRuntimeControl();

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        return control;
    }

    protected Control keyed(Control control) {
        control.setKey(key);
        return control;
    }
}
