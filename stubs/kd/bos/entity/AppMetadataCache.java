// Stand-in for the host platform's app metadata: the menus of an app and the defaults of its parameters, read
// from the resource apps/<appId>.json of the main code ({menus: {menuId: {name, formId}}, params: {key: default}}).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        Map<String, String> menu = AppMetadataCache.<Map<String, String>>section(appId, "menus").get(menuId);
        return menu == null ? null : new AppMenuInfo(menu.get("formId"), new LocaleString(menu.get("name")));
    }

    /** The default of the app's parameter, as its metadata gives it; null for a parameter it does not declare. */
    public static Object getParamDefault(String appId, String key) {
        return AppMetadataCache.<Object>section(appId, "params").get(key);
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> section(String appId, String name) {
        try (InputStream in = AppMetadataCache.class.getResourceAsStream("/apps/" + appId + ".json")) {
            Map<String, Map<String, T>> app = in == null ? null : new ObjectMapper().readValue(in, Map.class);
            return app == null || app.get(name) == null ? Collections.emptyMap() : app.get(name);
        } catch (IOException e) {
            throw new IllegalStateException("bad metadata for app " + appId, e);
        }
    }
}
