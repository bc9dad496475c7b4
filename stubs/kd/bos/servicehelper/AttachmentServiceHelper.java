// Stand-in for the host platform's attachment service: the files of a bill's attachment panel, from the store
// entity bos_attachment (formid, pkid, panel, name, url), each as uid, name and url.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        return Store.query("bos_attachment", new QFilter("formid", "=", formId), new QFilter("pkid", "=", pkId),
                new QFilter("panel", "=", attachmentPanelKey)).stream().map(row -> {
                    Map<String, Object> file = new HashMap<>();
                    file.put("uid", row.getPkValue());
                    file.put("name", row.get("name"));
                    file.put("url", row.get("url"));
                    return file;
                }).collect(Collectors.toList());
    }

    /** The same files: here every attachment is already saved with its bill, whatever the flag asks. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey,
            boolean flag) {
        return getAttachments(formId, pkId, attachmentPanelKey);
    }
}
