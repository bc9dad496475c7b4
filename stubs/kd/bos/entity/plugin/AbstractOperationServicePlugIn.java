// Stand-in for the host platform's operation plug-in base. The project's own operation plug-ins
// (kd.tdc.cadm.opplugin.*) extend it; the form metadata names one for an operation key, and the host's
// operation service runs it on each bill: validate, and unless the option isopcancel is "1", execute on the
// bills that passed, then save them.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public class AbstractOperationServicePlugIn {
    /** Why the bill may not take the operation, or null when it may. */
    public String validate(DynamicObject bill, OperateOption option) {
        return null;
    }

    /** The operation's change to a bill that passed; the host saves the bill afterwards. */
    public void execute(DynamicObject bill, OperateOption option) {
    }
}
