// Stand-in for the host platform's base-data field: click() opens its picker, which its view keeps as control
// state "picker"; what the user picks is then set on the model.
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
    public void click() {
        setState("picker", Boolean.TRUE);
    }
}
