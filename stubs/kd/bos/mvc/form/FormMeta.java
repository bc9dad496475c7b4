// Stand-in for the form metadata that the host platform would hold: read from the resource forms/<formId>.json
// of the main code. It names the form's entity (the form id when absent) and app, its plug-in classes, the
// control class of each control key, the entity that each reference field points at, and for an operation key
// its standard type (save, delete, new, refresh), the permission item it needs and the operation plug-in that
// does its work (on a list's own metadata, rows "selected" when it runs on the selected rows); the fields of each
// entry; for a list, its bill form, columns and filter fields (with defaults); the header fields with the class of
// their values.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public String id;
    /** What the form is, where its file cannot say it in a comment. */
    public String about;
    public String entity;
    public String app = "cadm";
    public List<String> plugins = new ArrayList<>();
    public Map<String, String> controls = new HashMap<>();
    public Map<String, String> refs = new HashMap<>();
    public Map<String, Map<String, String>> ops = new HashMap<>();
    public Map<String, List<String>> entries = new HashMap<>();
    public String billForm;
    public List<String> columns = new ArrayList<>();
    public List<String> fastFilters = new ArrayList<>();
    public Map<String, String> commonFilters = new HashMap<>();
    /** Header fields and the class of their values (java.lang.String, java.util.Date, ...). */
    public Map<String, Class<?>> fields = new LinkedHashMap<>();

    public static FormMeta of(String formId) {
        return CACHE.computeIfAbsent(formId, id -> {
            try (InputStream in = FormMeta.class.getResourceAsStream("/forms/" + id + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for form " + id);
                }
                FormMeta meta = new ObjectMapper().readValue(in, FormMeta.class);
                meta.id = id;
                return meta;
            } catch (IOException e) {
                throw new IllegalStateException("bad metadata for form " + id, e);
            }
        });
    }

    public String entity() {
        return entity == null ? id : entity;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String field) {
        return entries.entrySet().stream().filter(e -> e.getValue().contains(field.toLowerCase()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Map<String, String> op(String key) {
        return ops.getOrDefault(key, Collections.emptyMap());
    }
}
