// Stand-in for the host print engine's print plug-in base. The engine (played by a run or a test) hands the
// plug-in the print parameters of the job and asks it for each custom data source of the template.
package kd.bos.print.core.plugin;

import java.util.Map;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class AbstractPrintPlugin {
    private Map<String, Object> extParam;

    public void setExtParam(Map<String, Object> extParam) {
        this.extParam = extParam;
    }

    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
