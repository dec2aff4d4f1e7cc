package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.bean.UserIndex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users' bit indexes in the high-availability user-group bitmaps (lic_userbitmapindex: id = user id).
 */
public class UserIndexUtil {

    /** Maps each given user that has an index row to its index; users without a row are absent. */
    public static Map<Long, UserIndex> getUserIndexListBySet(Set<Long> userIds) {
        Map<Long, UserIndex> result = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex",
                new QFilter[]{new QFilter("id", "in", userIds)})) {
            result.put(row.getLong("id"), new UserIndex(row.getLong("id"), row.getInt("bitmapindex")));
        }
        return result;
    }
}
