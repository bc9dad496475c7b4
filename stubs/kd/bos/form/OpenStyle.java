// Stand-in for the host platform's open style of a form (how it is shown).
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;
    private String targetKey;
    private Map<String, String> custParam;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }

    /** The container of the opener that shows the form (ShowType.InContainer). */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public String getTargetKey() {
        return targetKey;
    }
}
