// Stand-in for the platform: org units, read through the ORM from the host's org table.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The corporate (legal person) orgs as maps with id and number; disabled ones only when asked for. */
    public static List<Map<String, Object>> getCorporateOrg(boolean includeDisabled) {
        QFilter f = new QFilter("iscorporate", "=", "1");
        if (!includeDisabled) {
            f = f.and("enable", "=", "1");
        }
        List<Map<String, Object>> res = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{f})) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", org.getLong("id"));
            m.put("number", org.getString("number"));
            res.add(m);
        }
        return res;
    }
}
