// Stand-in for the host platform's holder of a localisable text: the text, its resource key and project.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String text;
    private final String resKey;
    private final String project;

    public MultiLangEnumBridge(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    /** The text with {0}, {1}, ... filled in from the arguments. */
    public String loadKDString(Object... args) {
        return ResManager.loadKDString(text, resKey, project, args);
    }
}
