// Stand-in for the host platform's user service: the current user (store entity bos_user).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class UserServiceHelper {
    /** The current user as stored, or an object with only its id. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return new Store.Ref("bos_user", RequestContext.get().getCurrUserId()).resolve();
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
