// Stand-in for the host platform's entry grid control; its selected rows are those the user selected.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    public int[] getSelectRows() {
        int[] rows = (int[]) ((FormView) view).getControlState(key, "selectRows");
        return rows == null ? new int[0] : rows;
    }
}
