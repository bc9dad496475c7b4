// Stand-in for the host platform's request context: the current user and organisation, picked by the
// system properties host.userId and host.orgId (1 when unset); the user's name is that of the store's bos_user.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class RequestContext {
    private final long userId = Long.getLong("host.userId", 1L);
    private final long orgId = Long.getLong("host.orgId", 1L);

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? null : user.getString("name");
    }
}
