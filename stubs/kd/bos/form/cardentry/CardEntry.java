// Stand-in for the host platform's card entry: an entry grid shown as cards. A child of one card that is shown
// or hidden is kept by its view as control state "visible" of key "<child>#<row>".
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        for (String child : keys) {
            ((FormView) view).setControlState(child + "#" + rowIndex, "visible", visible);
        }
    }
}
