// Stand-in for the host platform's open style of a form (how it is shown).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Modal;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    private String targetKey;

    /** The container a form shown InContainer is placed in. */
    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
