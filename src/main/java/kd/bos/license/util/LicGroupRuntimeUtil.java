package kd.bos.license.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.LicGroupRuntime;

/**
 * Runtime figures of the licence groups, from the licence details.
 */
public class LicGroupRuntimeUtil {

    private static final int UNLIMITED = 999999;

    /**
     * Group id -> its total number of users over all licence details; 999999 (unlimited) when a
     * detail is unlimited. Groups without a detail are absent.
     */
    public static Map<String, LicGroupRuntime> getGroupRumtimeInfosById(List<String> groupIds) {
        Map<String, LicGroupRuntime> result = new HashMap<>();
        for (String groupId : groupIds) {
            DB.query(DBRoute.base, "select ld.ftotalcount from t_lic_licensedetail ld inner join t_lic_license l on l.fid = ld.fid where ld.fgroupid = ?",
                    new Object[]{Long.valueOf(groupId)}, rs -> {
                        while (rs.next()) {
                            LicGroupRuntime runtime = result.computeIfAbsent(groupId, k -> new LicGroupRuntime(k, 0));
                            int total = rs.getInt(1);
                            runtime.setTotalNumber(total == UNLIMITED || runtime.getTotalNumber() == UNLIMITED ? UNLIMITED : runtime.getTotalNumber() + total);
                        }
                        return null;
                    });
        }
        return result;
    }
}
