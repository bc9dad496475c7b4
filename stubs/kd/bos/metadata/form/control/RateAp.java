// Stand-in for the host platform's rate layout metadata: a rate control, locked in the listed form statuses.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Rate;
import kd.bos.metadata.form.ControlAp;

public class RateAp extends ControlAp {
    private String lock;

    public void setLock(String lock) {
        this.lock = lock;
    }

    @Override
    public Control buildRuntimeControl() {
        return keyed(new Rate());
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("lock", lock);
        return control;
    }
}
