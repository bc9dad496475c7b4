// Stand-in for the host platform's listener of toolbar item clicks (bill plug-ins are one).
package kd.bos.form.control.events;

public interface ItemClickListener {
}
