// Stand-in for the platform: the org that holds the system parameters, the root of the host's org tree.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterOrgUtils {
    /** The smallest id among the orgs without a parent (parentid 0), or 0 when there are no orgs. */
    public static long getParamRootOrgId() {
        long root = 0L;
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parentid", "=", 0L)})) {
            long id = org.getLong("id");
            root = root == 0L || id < root ? id : root;
        }
        return root;
    }
}
