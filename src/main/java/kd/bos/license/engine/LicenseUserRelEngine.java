package kd.bos.license.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * User-group bitmaps of high-availability mode. Each group's bitmap is kept in lic_usergroupbitmap
 * as one row per set bit (group, bit index); a user's bit index comes from lic_userbitmapindex.
 */
public class LicenseUserRelEngine {

    private static final String ENTITY = "lic_usergroupbitmap";

    /** Clears the given bits (user indexes) in each group's bitmap. */
    public static void removeLicUserGroup(Map<Long, List<Integer>> groupIndexes) {
        if (groupIndexes == null) {
            return;
        }
        for (Map.Entry<Long, List<Integer>> entry : groupIndexes.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("group", "=", entry.getKey()),
                        new QFilter("bitindex", "in", entry.getValue())});
            }
        }
    }

    /**
     * Number of users holding the group for every group asked, 0 when none: the set bits in
     * high-availability mode, the held rows otherwise (no bitmaps are kept then).
     */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {
        Map<Long, Integer> result = new HashMap<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return result;
        }
        if (!LicenseUtil.isHighAvailabilityMode()) {
            return LicenseGroupUtil.getCurAccountAssignByGroupIds(groupIds.stream().map(String::valueOf).collect(Collectors.toList()));
        }
        for (Long groupId : groupIds) {
            result.put(groupId, 0);
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "group",
                new QFilter[]{new QFilter("group", "in", groupIds)})) {
            result.merge(row.getLong("group"), 1, Integer::sum);
        }
        return result;
    }
}
