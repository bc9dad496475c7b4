// Stand-in for the host platform's operation plug-in base. The project's own operation plug-ins
// (kd.tdc.cadm.opplugin.*) extend it; the form metadata names one for an operation key. The host's operation
// service hands it the operation's option, takes the validators it adds, runs them on every bill, then, unless
// the option isopcancel is "1", lets it change the bills that passed in beginOperationTransaction and saves them.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class AbstractOperationServicePlugIn {
    private OperateOption option;

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    /** The host hands the operation's option to the plug-in before its events. */
    public void setOption(OperateOption option) {
        this.option = option;
    }
}
