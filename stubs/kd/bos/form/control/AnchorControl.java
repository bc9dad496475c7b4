// Stand-in for the host platform's anchor control: in-page links, each to a target key with a caption, kept in
// order as the control's state "items".
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnchorControl extends Control {
    private final Map<String, String> items = new LinkedHashMap<>();

    public void addItem(String targetKey, String caption) {
        items.put(targetKey, caption);
        setState("items", new LinkedHashMap<>(items));
    }
}
