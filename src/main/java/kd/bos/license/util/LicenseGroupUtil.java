package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The licence groups of lic_group.
 */
public class LicenseGroupUtil {

    /**
     * Group id -> name of the groups of the given type ("2": groups that need no assignment to
     * users); all groups for null.
     */
    public static Map<String, String> getLicenseGroup(String type) {
        QFilter[] filters = type == null ? null : new QFilter[]{new QFilter("type", "=", type)};
        Map<String, String> groups = new HashMap<>();
        for (DynamicObject group : BusinessDataServiceHelper.load("lic_group", "id,name,type", filters)) {
            groups.put(String.valueOf(group.getPkValue()), group.getString("name"));
        }
        return groups;
    }

    /** The version 1 names of the groups of the given type (all for null). */
    public static Map<String, String> getLicenseGroupV1(String type) {
        Map<String, String> groups = LicenseServiceImpl.getGroupInfo();
        if (type != null) {
            groups.keySet().retainAll(getLicenseGroup(type).keySet());
        }
        return groups;
    }

    /** Group id -> number of users of the current account holding it (released rows excluded). */
    public static Map<Long, Integer> getCurAccountAssignByGroupIds(List<String> groupIds) {
        Map<Long, Integer> result = new HashMap<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return result;
        }
        List<Object> ids = new ArrayList<>(groupIds.size());
        for (String groupId : groupIds) {
            ids.add(Long.valueOf(groupId));
            result.put(Long.valueOf(groupId), 0);
        }
        String sql = "select fgroupid, count(1) from t_lic_userlicensegroup where fgroupid in ("
                + String.join(",", Collections.nCopies(ids.size(), "?")) + ") and (fstatus is null or fstatus <> '0') group by fgroupid";
        return DB.query(DBRoute.base, sql, ids.toArray(), rs -> {
            while (rs.next()) {
                result.put(rs.getLong(1), rs.getInt(2));
            }
            return result;
        });
    }
}
