// Stand-in for the host platform's listener of a rate control.
package kd.bos.form.control.events;

public interface RateListener {
    void update(RateEvent e);
}
