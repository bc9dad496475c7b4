// Stand-in for the host platform's toolbar; the host runs its items as the form's operations.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
    }
}
