// Stand-in for the host platform's date field control.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        setState("minDate", minDate);
    }
}
