// Stand-in for the host platform's label layout metadata: a label with its text.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private LocaleString name;

    public void setName(LocaleString name) {
        this.name = name;
    }

    @Override
    public Control buildRuntimeControl() {
        return keyed(new Label());
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("text", name == null ? null : name.getLocaleValue());
        return control;
    }
}
