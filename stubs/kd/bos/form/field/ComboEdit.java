// Stand-in for the host platform's combo field control: the values it offers.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        setState("comboItems", items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }
}
