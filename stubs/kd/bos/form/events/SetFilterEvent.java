// Stand-in for the host platform's event of the list's filter being built.
package kd.bos.form.events;

import java.util.EventObject;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SetFilterEvent(Object source) {
        super(source);
    }
}
