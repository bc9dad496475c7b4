/*
 * Builds query filters that limit cadm data to a user's permitted administrative organizations.
 * For handling, they also limit it to bills in the given statuses where the user is a handler.
 */
package kd.tdc.cadm.bussiness.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description:数据权限工具
 */
public class PermissionUtil {

    /**
     * 用户在该实体该权限项上的数据范围：全部时为空列表，否则按有权的行政组织过滤
     */
    public static List<QFilter> getPermissionQFilter(String entityNumber, long userId, String permItemId) {
        List<Long> orgIds = PermissionServiceHelper.getAllPermOrgs(userId, "cadm", entityNumber, permItemId);
        // A null org list gives no filter at all. An empty list still yields an adminorg
        // in-filter.
        return orgIds == null ? Collections.emptyList() : Collections.singletonList(new QFilter("adminorg", "in", orgIds));
    }

    /**
     * 用户可处理的单据：状态（statusField）在所列之中、用户为处理人（handler）之一，且在该权限项的数据范围内
     */
    public static QFilter[] getHandleQFilters(String entityNumber, long userId, String statusField, List<String> statuses, String permItemId) {
        // Copied into an ArrayList because the list returned by getPermissionQFilter, empty or
        // singleton, cannot be added to.
        List<QFilter> filters = new ArrayList<>(getPermissionQFilter(entityNumber, userId, permItemId));
        filters.add(new QFilter(statusField, "in", statuses));
        filters.add(new QFilter("handler.fbasedataid", "=", userId));
        return filters.toArray(new QFilter[0]);
    }
}
