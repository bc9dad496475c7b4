package kd.tdc.cadm.bussiness.util;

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
        return orgIds == null ? Collections.emptyList() : Collections.singletonList(new QFilter("adminorg", "in", orgIds));
    }
}
