// Stand-in for the host platform's change state of a data object: whether it counts as changed by the user
// (bizChanged), as needing to be saved (dirty) and as changed by a push.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean bizChanged;
    private boolean dirty;
    private boolean pushChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }
}
