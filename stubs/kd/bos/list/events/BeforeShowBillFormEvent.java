// Stand-in for the host platform's event of the bill form opening from a list.
package kd.bos.list.events;

import java.util.EventObject;

public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeShowBillFormEvent(Object source) {
        super(source);
    }
}
