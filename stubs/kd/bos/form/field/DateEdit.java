// Stand-in for the host platform's date field control.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.entity.Tips;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        setState("minDate", minDate);
    }

    /** The field shows the tip's text. */
    public void addTips(Tips tips) {
        setState("tips", tips.getContent().getLocaleValue());
    }
}
