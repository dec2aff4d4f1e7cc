// Stand-in for the platform: gray release groups, read through the ORM from the host's table of users' app groups.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GrayStrategy {
    /** App id -> the gray group the user is in for that app, in the given account. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        Map<String, String> res = new HashMap<>();
        QFilter f = new QFilter("userid", "=", userId).and("accountid", "=", accountId);
        for (DynamicObject row : QueryServiceHelper.query("gray_userappgroup", "appid,appgroup", new QFilter[]{f})) {
            res.put(row.getString("appid"), row.getString("appgroup"));
        }
        return res;
    }
}
