// Stand-in for the host platform's app metadata: the menus of an app, read from the resource apps/<appId>.json
// of the main code ({menuId: {name, formId}}).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {
    @SuppressWarnings("unchecked")
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        try (InputStream in = AppMetadataCache.class.getResourceAsStream("/apps/" + appId + ".json")) {
            Map<String, Map<String, String>> menus = in == null ? null : new ObjectMapper().readValue(in, Map.class);
            Map<String, String> menu = menus == null ? null : menus.get(menuId);
            return menu == null ? null : new AppMenuInfo(menu.get("formId"), new LocaleString(menu.get("name")));
        } catch (IOException e) {
            throw new IllegalStateException("bad metadata for app " + appId, e);
        }
    }
}
