// Stand-in for the host platform's permission service: a user holds a permission item of an app's entity when
// the store holds a perm_userperm row (user, app, entity, permitem) for it.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.Store;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !Store.query("perm_userperm", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)).isEmpty();
    }
}
