// Stand-in for the host platform's change state of a data object: whether it counts as changed by the user
// (bizChanged). Marking it as needing to be saved (dirty) or as changed by a push is taken and not kept: nothing
// here reads it.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean bizChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    public void setDirty(boolean dirty) {
    }

    public void setPushChanged(boolean pushChanged) {
    }

    public boolean isBizChanged() {
        return bizChanged;
    }
}
