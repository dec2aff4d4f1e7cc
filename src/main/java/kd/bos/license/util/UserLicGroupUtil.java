/*
 * Assigns and releases users' licence-group rows, doing every read and write of a call in one
 * transaction and only after it closes clearing each user's cached groups and publishing the
 * collected assignment logs. Assignment walks the groups and, within each, the users in ascending
 * id order, spending free seats worked out from the group's licence detail (or the bitmap count in
 * high-availability mode) and capped by the legal-person quota; it then saves the rows, raises the
 * detail and quota counts and sets bitmap bits. Release deletes the matching rows and gives back
 * seats, quota and bits only for rows not already marked released. Any exception rolls back and
 * reports every user as failed with the exception's message.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Assigns and releases users' licence groups (lic_userlicensegroup), keeping the licence detail
 * counts, the legal-person quota (lic_legalassign) and, in high-availability mode, the user-group
 * bitmaps in step, and publishing assignment logs (operate 0 = assign, 1 = release).
 */
public class UserLicGroupUtil {

    private static final Log logger = LogFactory.getLog(UserLicGroupUtil.class);
    private static final String USER_GROUP = "lic_userlicensegroup";
    private static final String PROJECT = "bos-mservice-license";

    /** An assignment by interface call: operate type 0, with logs. */
    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId) {
        return addUserGroupsById(userIds, groupIds, legalPersonId, 0, true);
    }

    /**
     * Gives each user each group while the group has a free seat: total less assigned of its licence
     * detail (assigned = the bitmap count in high-availability mode), and with legal-person assignment
     * on also the org's quota left (assignednum less usednum). A holder keeps its row; a new row waits
     * for upload (syncstatus 2, status 1). Returns one LicenseError per rejected user, id = user id.
     * licenseFrom is the logs' operate type; writeLog says whether the logs are published.
     */
    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId,
            int licenseFrom, boolean writeLog) {
        // Keyed by user so that a user rejected in several groups gets a single error, the first
        // one met, while insertion order is kept.
        Map<Long, LicenseError> errors = new LinkedHashMap<>();
        List<LicenseAssignLog> logs = new ArrayList<>();
        // Null or empty input returns before any transaction opens, so no cache is cleared and no
        // log is published.
        if (userIds == null || userIds.isEmpty() || groupIds == null || groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        boolean ha = LicenseUtil.isHighAvailabilityMode();
        boolean legal = LicenseServiceUtil.isEnableLegalPersonAssign();
        Long opUser = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        String assignText = ResManager.loadKDString("分配许可", "UserLicGroupUtil_0", PROJECT);
        // Every group's writes share this handle, so a failure in a later group also undoes the
        // rows and counts already saved for earlier groups.
        try (TXHandle tx = TX.required()) {
            try {
                // Indexes are resolved once before the group loop; users without an index row get
                // a new one here, even users later rejected for lack of seats.
                Map<Long, Integer> indexes = ha ? userIndexes(userIds) : null;
                for (Long groupId : groupIds) {
                    Map<Long, DynamicObject> held = new HashMap<>();
                    for (DynamicObject row : BusinessDataServiceHelper.load(USER_GROUP, "user,group,org,status,syncstatus,assigntime",
                            new QFilter[]{new QFilter("group", "=", groupId), new QFilter("user", "in", userIds)})) {
                        held.put(row.getLong("user_id"), row);
                    }
                    DynamicObject[] detail = licenseDetail(groupId);
                    // With totalcount 10 and assignedcount 7 there are 3 free seats; in
                    // high-availability mode the bitmap count of the group replaces assignedcount,
                    // and a group without a licence detail has 0, so every non-holder is rejected.
                    int free = detail == null ? 0 : detail[1].getInt("totalcount") - (ha
                            ? LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId)).get(groupId)
                            : detail[1].getInt("assignedcount"));
                    DynamicObject quota = null;
                    if (legal) {
                        quota = BusinessDataServiceHelper.loadSingle("lic_legalassign", "group,org,assignednum,usednum",
                                new QFilter("group", "=", groupId).and("org", "=", legalPersonId).toArray());
                        // The quota can only lower the figure: 3 free seats with assignednum 5 and
                        // usednum 4 leave 1, and a missing quota row leaves 0.
                        free = Math.min(free, quota == null ? 0 : quota.getInt("assignednum") - quota.getInt("usednum"));
                    }
                    String fullText = ResManager.loadKDString("许可分组（id：%s）没有可分配的许可数。", "UserLicGroupUtil_1",
                            PROJECT, new Object[]{groupId});
                    List<DynamicObject> rows = new ArrayList<>();
                    List<Integer> bits = new ArrayList<>();
                    // Users are served in ascending id order, so when seats run short the lowest
                    // ids win: with 1 free seat and users {9, 3}, user 3 is assigned and user 9
                    // rejected.
                    for (Long userId : new TreeSet<>(userIds)) {
                        DynamicObject row = held.get(userId);
                        // A row marked released (status 0) is taken again; any other row means the user holds the group.
                        if (row != null && !"0".equals(row.getString("status"))) {
                            continue;
                        }
                        if (free <= 0) {
                            errors.putIfAbsent(userId, new LicenseError(userId, fullText));
                            // A rejection is logged as an unsuccessful assignment as well as
                            // returned as an error.
                            logs.add(new LicenseAssignLog(now, opUser, userId, fullText, licenseFrom, 0, groupId, false));
                            continue;
                        }
                        // Only users actually given the group use a seat; current holders skipped
                        // above cost nothing.
                        free--;
                        if (row == null) {
                            row = BusinessDataServiceHelper.newDynamicObject(USER_GROUP);
                            row.set("user", userId);
                            row.set("group", groupId);
                        }
                        // A reused released row is overwritten, so its org moves to the given
                        // legal person and its sync state returns to waiting for upload.
                        row.set("org", legalPersonId);
                        row.set("status", "1");
                        row.set("syncstatus", "2");
                        row.set("assigntime", now);
                        rows.add(row);
                        // Index 0 is treated as having no bit: such a user gets the row but no bit
                        // in the group's bitmap.
                        if (ha && indexes.get(userId) != 0) {
                            bits.add(indexes.get(userId));
                        }
                        logs.add(new LicenseAssignLog(now, opUser, userId, assignText, licenseFrom, 0, groupId, true));
                    }
                    // A group where nobody was assigned writes nothing, leaving its detail, quota
                    // and bitmap untouched.
                    if (rows.isEmpty()) {
                        continue;
                    }
                    int n = rows.size();
                    SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                    // The counts move by the number of new rows; with assignedcount 7, remaincount
                    // 3 and two rows they become 9 and 1. The detail row is saved through its
                    // licence.
                    detail[1].set("assignedcount", detail[1].getInt("assignedcount") + n);
                    detail[1].set("remaincount", detail[1].getInt("remaincount") - n);
                    SaveServiceHelper.save(new DynamicObject[]{detail[0]});
                    if (quota != null) {
                        quota.set("usednum", quota.getInt("usednum") + n);
                        SaveServiceHelper.save(new DynamicObject[]{quota});
                    }
                    // Bits are set after the rows and counts are saved, still inside the same
                    // transaction.
                    setBits(groupId, bits);
                }
            } catch (Exception e) {
                logger.error("UserLicGroupUtil.addUserGroupsById error, users: " + userIds, e);
                tx.markRollback();
                // Returning here skips afterChange, so on failure no cache is cleared and none of
                // the collected logs, not even the rejection logs, is published.
                return failAll(userIds, e);
            }
        }
        // Reached only after the try-with-resources has closed the transaction handle.
        afterChange(userIds, logs, writeLog);
        return new ArrayList<>(errors.values());
    }

    /**
     * Releases the users' rows of the groups (of that org only when legalPersonId is given): the rows
     * go, seats of rows still held go back to the licence detail and the legal-person quota, bits are
     * cleared in high-availability mode, and release logs are published. Returns one LicenseError per
     * user that held none of the groups.
     */
    public static List<LicenseError> deleteUserGroupByGroupId(Set<Long> userIds, Set<Long> groupIds, Long legalPersonId) {
        List<LicenseError> errors = new ArrayList<>();
        List<LicenseAssignLog> logs = new ArrayList<>();
        if (userIds == null || userIds.isEmpty() || groupIds == null || groupIds.isEmpty()) {
            return errors;
        }
        boolean ha = LicenseUtil.isHighAvailabilityMode();
        boolean legal = LicenseServiceUtil.isEnableLegalPersonAssign();
        Long opUser = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        String releaseText = ResManager.loadKDString("释放许可", "UserLicGroupUtil_2", PROJECT);
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter = new QFilter("user", "in", userIds).and("group", "in", groupIds);
                // Without a legal person, rows of the users and groups are released whatever their
                // org.
                if (legalPersonId != null) {
                    filter.and("org", "=", legalPersonId);
                }
                DynamicObject[] rows = BusinessDataServiceHelper.load(USER_GROUP, "user,group,org,status", filter.toArray());
                Map<Long, UserIndex> indexes = ha ? UserIndexUtil.getUserIndexListBySet(userIds) : null;
                Set<Long> released = new HashSet<>();
                List<Object> rowIds = new ArrayList<>();
                Map<Long, Integer> groupCounts = new HashMap<>();
                // Keyed by the pair [group id, org id]; lists compare by their elements, so rows
                // with the same group and org add to one count.
                Map<List<Long>, Integer> quotaCounts = new HashMap<>();
                Map<Long, List<Integer>> bits = new HashMap<>();
                for (DynamicObject row : rows) {
                    Long userId = row.getLong("user_id");
                    Long groupId = row.getLong("group_id");
                    // Every matched row is deleted, logged and counts its user as released,
                    // including rows already marked released.
                    rowIds.add(row.getPkValue());
                    released.add(userId);
                    // Release logs carry 1 as the operate value and 0 as the source type, whatever
                    // way the release was started.
                    logs.add(new LicenseAssignLog(now, opUser, userId, releaseText, 0, 1, groupId, true));
                    // A row marked released (status 0) gave its seat and bit back already.
                    if ("0".equals(row.getString("status"))) {
                        continue;
                    }
                    groupCounts.merge(groupId, 1, Integer::sum);
                    if (legal) {
                        quotaCounts.merge(Arrays.asList(groupId, row.getLong("org")), 1, Integer::sum);
                    }
                    UserIndex index = ha ? indexes.get(userId) : null;
                    if (index != null && index.getIndex() != 0) {
                        bits.computeIfAbsent(groupId, k -> new ArrayList<>()).add(index.getIndex());
                    }
                }
                if (!rowIds.isEmpty()) {
                    DeleteServiceHelper.delete(USER_GROUP, new QFilter[]{new QFilter("id", "in", rowIds)});
                }
                for (Map.Entry<Long, Integer> entry : groupCounts.entrySet()) {
                    DynamicObject[] detail = licenseDetail(entry.getKey());
                    if (detail != null) {
                        // Both counts are clamped: with totalcount 10, remaincount 9,
                        // assignedcount 1 and 3 released rows, remaincount becomes 10 and
                        // assignedcount 0.
                        detail[1].set("remaincount", Math.min(detail[1].getInt("remaincount") + entry.getValue(), detail[1].getInt("totalcount")));
                        detail[1].set("assignedcount", Math.max(detail[1].getInt("assignedcount") - entry.getValue(), 0));
                        SaveServiceHelper.save(new DynamicObject[]{detail[0]});
                    }
                }
                for (Map.Entry<List<Long>, Integer> entry : quotaCounts.entrySet()) {
                    DynamicObject quota = BusinessDataServiceHelper.loadSingle("lic_legalassign", "group,org,assignednum,usednum",
                            new QFilter("group", "=", entry.getKey().get(0)).and("org", "=", entry.getKey().get(1)).toArray());
                    if (quota != null) {
                        // usednum is floored at 0 when more rows are released than the quota
                        // records as used.
                        quota.set("usednum", Math.max(quota.getInt("usednum") - entry.getValue(), 0));
                        SaveServiceHelper.save(new DynamicObject[]{quota});
                    }
                }
                // Called with the map even when no bits were collected.
                LicenseUserRelEngine.removeLicUserGroup(bits);
                String notHeld = ResManager.loadKDString("用户没有这些许可分组。", "UserLicGroupUtil_3", PROJECT);
                // Users are checked in ascending id order; a user with no matching row (within the
                // org when one is given) gets an error but is still cleared from the cache.
                for (Long userId : new TreeSet<>(userIds)) {
                    if (!released.contains(userId)) {
                        errors.add(new LicenseError(userId, notHeld));
                    }
                }
            } catch (Exception e) {
                logger.error("UserLicGroupUtil.deleteUserGroupByGroupId error, users: " + userIds, e);
                tx.markRollback();
                return failAll(userIds, e);
            }
        }
        // Release logs are always published when there are any.
        afterChange(userIds, logs, true);
        return errors;
    }

    // The licence holding the group's detail row, and that row; null when no licence has the group.
    private static DynamicObject[] licenseDetail(Long groupId) {
        // Any licence having a detail row for the group is taken; its collection holds all its
        // detail rows, so the loop finds the group's row.
        DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license",
                "lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount",
                new QFilter[]{new QFilter("lic_licensedetail.group", "=", groupId)});
        if (license != null) {
            for (DynamicObject detail : license.getDynamicObjectCollection("lic_licensedetail")) {
                // Keys are compared as text so that a Long group id matches the detail's key
                // whatever numeric type it holds.
                if (detail.getDynamicObject("group") != null && groupId.toString().equals(detail.getDynamicObject("group").getPkValue().toString())) {
                    // The licence is returned beside the detail because callers change the detail
                    // and then save it through the licence.
                    return new DynamicObject[]{license, detail};
                }
            }
        }
        return null;
    }

    // Each user's bitmap index; a user without an index row gets the next free index.
    private static Map<Long, Integer> userIndexes(Set<Long> userIds) {
        Map<Long, Integer> result = new HashMap<>();
        UserIndexUtil.getUserIndexListBySet(userIds).forEach((userId, index) -> result.put(userId, index.getIndex()));
        // New indexes continue from the highest existing one across the whole table: with a
        // highest of 41, two new users in ascending id order get 42 and 43; an empty table starts
        // at 1.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("lic_userbitmapindex", "bitmapindex", null)) {
            max = Math.max(max, row.getInt("bitmapindex"));
        }
        for (Long userId : new TreeSet<>(userIds)) {
            if (!result.containsKey(userId)) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("lic_userbitmapindex");
                row.set("id", userId);
                row.set("bitmapindex", ++max);
                // Each new index row is saved on its own as it is made.
                SaveServiceHelper.save(new DynamicObject[]{row});
                result.put(userId, max);
            }
        }
        return result;
    }

    // Sets the bits in the group's bitmap (see LicenseUserRelEngine); bits already set stay once.
    private static void setBits(Long groupId, List<Integer> bits) {
        if (bits.isEmpty()) {
            return;
        }
        // Duplicates are dropped and bits already present removed, so only missing rows are
        // inserted: for bits [5, 3, 5] with a row for 3 present, only 5 is added.
        Set<Integer> toSet = new TreeSet<>(bits);
        for (DynamicObject row : QueryServiceHelper.query("lic_usergroupbitmap", "bitindex",
                new QFilter[]{new QFilter("group", "=", groupId), new QFilter("bitindex", "in", toSet)})) {
            toSet.remove(row.getInt("bitindex"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Integer bit : toSet) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("lic_usergroupbitmap");
            row.set("group", groupId);
            row.set("bitindex", bit);
            rows.add(row);
        }
        // Saves an empty array when every bit was already set.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static List<LicenseError> failAll(Set<Long> userIds, Exception e) {
        List<LicenseError> errors = new ArrayList<>();
        // One error per user in ascending id order, each carrying the exception's message, which
        // may be null.
        for (Long userId : new TreeSet<>(userIds)) {
            errors.add(new LicenseError(userId, e.getMessage()));
        }
        return errors;
    }

    // After the commit: the users' cached groups are dropped and the logs published.
    private static void afterChange(Set<Long> userIds, List<LicenseAssignLog> logs, boolean writeLog) {
        // Every input user's cache is cleared, including users rejected or found holding none of
        // the groups.
        for (Long userId : userIds) {
            LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), String.valueOf(userId));
        }
        // Nothing is published when logging is off or no log was collected.
        if (writeLog && !logs.isEmpty()) {
            ServiceFactory.getService(ILicenseService.class).addAssignLogs(logs);
        }
    }
}
