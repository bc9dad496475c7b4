// Stand-in for the portal's quick-launch card plug-in: the current user's quick-launch menus (store entity
// bos_quicklaunch: user, app, menuid, in the order saved) become the cards iconap0, iconap1, ...; the page
// cache "nodeData" holds {index: {cache_sel_appId, cache_sel_menuId}} as JSON, and a card click opens the
// menu's form in a new tab.
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

/**
 * The menus are read once, in registerListener, which adds one click listener per row and keeps
 * each row's app and menu ids in the page cache. click reads them back by the number after the
 * prefix, so card iconap2 opens the third saved menu. An unknown key, or a menu that cannot be
 * found, opens nothing.
 */
public class QuickLaunchPlugin extends AbstractFormPlugin {
    private static final String PREFIX = "iconap";

    @Override
    public void registerListener(EventObject e) {
        List<DynamicObject> menus = Store.query("bos_quicklaunch", new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        if (menus.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> nodeData = new LinkedHashMap<>();
        for (int i = 0; i < menus.size(); i++) {
            Map<String, String> node = new HashMap<>();
            node.put("cache_sel_appId", menus.get(i).getString("app"));
            node.put("cache_sel_menuId", menus.get(i).getString("menuid"));
            nodeData.put(String.valueOf(i), node);
            addClickListeners(PREFIX + i);
        }
        getPageCache().put("nodeData", SerializationUtils.toJsonString(nodeData));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        String key = evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : "";
        String nodeData = getPageCache().get("nodeData");
        if (!key.startsWith(PREFIX) || nodeData == null) {
            return;
        }
        Map<String, String> node = (Map<String, String>) SerializationUtils.fromJsonString(nodeData, Map.class)
                .get(key.substring(PREFIX.length()));
        AppMenuInfo menu = node == null ? null : AppMetadataCache.getAppMenuInfo(node.get("cache_sel_appId"), node.get("cache_sel_menuId"));
        if (menu != null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(menu.getFormId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }
}
