// Stand-in for the host platform's permission service: a user holds a permission item of an app's entity when
// the store holds a perm_userperm row (user, app, entity, permitem) for it; a row that names an admin org
// (org) grants it for that org's data only.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !grants(userId, appId, entityNumber, permItemId).isEmpty();
    }

    /** The admin orgs whose data the user may reach with the permission item; null for all of them. */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        List<DynamicObject> grants = grants(userId, appId, entityNumber, permItemId);
        if (grants.stream().anyMatch(grant -> grant.get("org") == null)) {
            return null;
        }
        return grants.stream().map(grant -> grant.getLong("org_id")).collect(Collectors.toList());
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNumber, String permItemId) {
        return Store.query("perm_userperm", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId));
    }
}
