// Stand-in for the host platform's entry grid control; its selected rows are those the user selected.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    public int[] getSelectRows() {
        int[] rows = (int[]) ((FormView) view).getControlState(key, "selectRows");
        return rows == null ? new int[0] : rows;
    }

    private final java.util.List<HyperLinkClickListener> hyperListeners = new java.util.ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The user clicks the hyperlink cell of that field in that row: the grid's listeners hear it. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, rowIndex);
        hyperListeners.forEach(listener -> listener.hyperLinkClick(event));
    }
}
