// Stand-in for the platform: permissions, read through the ORM from the host's table of orgs each administrator is in charge of.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static List<Long> getAdminChargeOrgs(long userId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_adminchargeorg", "orgid", new QFilter[]{new QFilter("userid", "=", userId)})) {
            ids.add(row.getLong("orgid"));
        }
        return ids;
    }
}
