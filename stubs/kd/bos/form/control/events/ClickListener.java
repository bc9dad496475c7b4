// Stand-in for the host platform's click listener; the event source is the clicked control.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
