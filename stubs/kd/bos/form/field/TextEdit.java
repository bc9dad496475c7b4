// Stand-in for the host platform's text field; its caption is kept by its view as control state "caption".
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit {
    public void setCaption(LocaleString caption) {
        setState("caption", caption.getLocaleValue());
    }
}
