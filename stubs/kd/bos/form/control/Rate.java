// Stand-in for the host platform's rate (score) control: the score it shows, and a user's rating, which its
// rate listeners hear.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;

public class Rate extends Control {
    private final List<RateListener> listeners = new ArrayList<>();

    public void setRateScore(BigDecimal score) {
        setState("score", score);
    }

    public void addRateListener(RateListener listener) {
        listeners.add(listener);
    }

    /** The user gives this score. */
    public void rate(Number score) {
        setState("score", score);
        RateEvent event = new RateEvent(this, score);
        listeners.forEach(listener -> listener.update(event));
    }
}
