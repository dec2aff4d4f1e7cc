/*
 * Tests seat assignment and release in the licence service: assignment by group id or number,
 * legal-person quotas, high-availability bitmap counting, release with rollback, disabled-user
 * disposal, automatic assignment by permission or all-user groups, the difference queue, and log
 * storage. setUp empties every listed entity and creates group G1 with 2 seats and G2 with 5, each
 * with its own one-detail licence, plus enabled users 11–13. holders(), counts() and logs() render
 * stored rows as sorted strings, so each assertion compares whole sets. Automatic assignment runs
 * on thread pools, so those tests call ThreadPools.awaitAll() before checking. The
 * high-availability test sets a system property, which tearDown clears.
 */
package kd.bos.license;

import static kd.bos.license.TestRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

class UserLicenseAssignTest {
    private static final String[] ENTITIES = {"lic_userlicensegroup", "lic_license", "lic_group", "bos_user", "lic_legalassign",
            "lic_assignlog", "lic_userbitmapindex", "lic_usergroupbitmap", "lic_licensesynclog", "lic_licensesyncdetail",
            "lic_reguserlog", "lic_usergroupdif", "lic_licchecklog", "lic_licensegroupctrl", "bos_appparameter", "bos_org",
            "perm_adminchargeorg", "bos_devportal_bizapp", "bos_formmeta"};
    /**
     * ORG is the org recorded on holder rows when a call gives none.
     */
    private static final long G1 = 901, G2 = 902, ORG = 100000;
    private final ILicenseService svc = ServiceFactory.getService(ILicenseService.class);

    @AfterEach
    void tearDown() {
        // The property is cleared so that bitmap counting set by highAvailabilityModeCountsBitmaps
        // does not carry over into later tests.
        System.clearProperty("license.highavailability");
    }

    @BeforeEach
    void setUp() {
        for (String entity : ENTITIES) {
            DeleteServiceHelper.delete(entity, null);
        }
        group(G1, 2);
        group(G2, 5);
        for (long u = 11; u <= 13; u++) {
            // fuid is 500 + id, so user 12 gets 512, the uid addUsers2LicGroupDif expects.
            save("bos_user", u, "number", "u" + u, "username", "u" + u, "fuid", 500 + u, "enable", true);
        }
    }


    /**
     * The licence reuses the group's id and has exactly one detail. counts() depends on both when
     * it loads the licence by group id and reads detail 0.
     */
    private static void group(long id, int total) {
        save("lic_group", id, "number", "G" + id, "type", "1");
        DynamicObject lic = BusinessDataServiceHelper.newDynamicObject("lic_license");
        lic.set("id", id);
        DynamicObjectCollection details = lic.getDynamicObjectCollection("lic_licensedetail");
        DynamicObject d = new DynamicObject(details.getDynamicObjectType());
        d.set("group", id);
        d.set("totalcount", total);
        d.set("assignedcount", 0);
        d.set("remaincount", total);
        details.add(d);
        SaveServiceHelper.save(new DynamicObject[]{lic});
    }

    /**
     * A null id lets the ORM generate one, so several parameters can be saved in one test.
     */
    private static void param(String key, String json) {
        save("bos_appparameter", null, "appid", "83bfebc8000037ac", "viewtype", "15", "orgid", ParameterOrgUtils.getParamRootOrgId(),
                "actbookid", 0L, "key", key, "value", json);
    }

    private static DynamicObject[] load(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    /** Holders of the group as user:syncstatus:status:org. */
    private static Set<String> holders(long group) {
        Set<String> r = new TreeSet<>();
        for (DynamicObject o : load("lic_userlicensegroup", new QFilter("group", "=", group))) {
            r.add(o.getLong("user") + ":" + o.getString("syncstatus") + ":" + o.getString("status") + ":" + o.getLong("org"));
        }
        return r;
    }

    /** The group's licence detail as assigned/remain. */
    private static String counts(long group) {
        DynamicObject d = BusinessDataServiceHelper.loadSingle(group, "lic_license").getDynamicObjectCollection("lic_licensedetail").get(0);
        return d.getInt("assignedcount") + "/" + d.getInt("remaincount");
    }

    /** Assignment logs as user:group:status:operate:operatetype. */
    private static Set<String> logs() {
        Set<String> r = new TreeSet<>();
        for (DynamicObject o : load("lic_assignlog")) {
            r.add(o.getLong("assignuser") + ":" + o.getLong("group") + ":" + o.getString("status") + ":" + o.getString("operate") + ":" + o.getString("operatetype"));
        }
        return r;
    }

    private static Set<Long> ids(List<LicenseError> errors) {
        Set<Long> r = new TreeSet<>();
        errors.forEach(e -> r.add(e.getId()));
        return r;
    }

    @Test
    void assignTakesSeatsAndFullGroupRejects() {
        List<Long> users = new ArrayList<>(Arrays.asList(11L, 12L, 13L));
        // G1 has 2 seats, so users 11 and 12 are returned as assigned. User 13 gets only a failure
        // log with status 0.
        assertEquals(Arrays.asList(11L, 12L), svc.addUserListByGroupId(G1, users));
        assertEquals(Set.of("11:2:1:100000", "12:2:1:100000"), holders(G1));
        assertEquals("2/0", counts(G1));
        assertEquals(0, svc.getRemainNumber(G1));
        assertEquals(Set.of("11:901:1:0:4", "12:901:1:0:4", "13:901:0:0:4"), logs());
        // a holder keeps the group without taking another seat
        assertEquals(List.of(11L), svc.addUserListByGroupId(G1, new ArrayList<>(List.of(11L))));
        assertEquals("2/0", counts(G1));
        assertEquals(2, holders(G1).size());
    }

    @Test
    void everyAssignForm() {
        // Each form leaves its own trace. By number, the default org 100000 is used. With an org,
        // 300 is recorded. With a trailing 5, the log's operatetype is 5. addUserGroupById logs
        // operatetype 0.
        assertEquals(List.of(11L), svc.addUserListByGroupNum("G902", new ArrayList<>(List.of(11L))));
        assertEquals(List.of(12L), svc.addUserListByGroupId(G2, new ArrayList<>(List.of(12L)), 300L));
        assertEquals(List.of(13L), svc.addUserListByGroupId(G2, new ArrayList<>(List.of(13L)), 300L, 5));
        assertTrue(svc.addUserGroupById(Set.of(11L), Set.of(G1), 400L).isEmpty());
        // An unknown group number assigns nobody and returns an empty list.
        assertEquals(List.of(), svc.addUserListByGroupNum("nope", new ArrayList<>(List.of(11L))));
        assertEquals(Set.of("11:2:1:100000", "12:2:1:300", "13:2:1:300"), holders(G2));
        assertEquals(Set.of("11:2:1:400"), holders(G1));
        // Three of G2's five seats are taken: assigned 3, remaining 2.
        assertEquals("3/2", counts(G2));
        assertEquals(Set.of("11:902:1:0:4", "12:902:1:0:4", "13:902:1:0:5", "11:901:1:0:0"), logs());
    }

    @Test
    void legalPersonQuotaLimitsAssignment() {
        param("legal_person_assign", "true");
        // Org 300 may hold one G2 seat. Only one of the two users fits, and the test expects 12 to
        // be refused.
        save("lic_legalassign", 1L, "group", G2, "org", 300L, "assignednum", 1, "usednum", 0);
        assertEquals(Set.of(12L), ids(svc.addUserGroupById(Set.of(11L, 12L), Set.of(G2), 300L)));
        // Org 400 has no quota row, so user 13 is refused there.
        assertEquals(Set.of(13L), ids(svc.addUserGroupById(Set.of(13L), Set.of(G2), 400L)));
        assertEquals(Set.of("11:2:1:300"), holders(G2));
        assertEquals(1, load("lic_legalassign")[0].getInt("usednum"));
        // releasing gives the quota back
        assertTrue(svc.deleteUserGroupById(Set.of(11L), Set.of(G2), 300L).isEmpty());
        assertEquals(0, load("lic_legalassign")[0].getInt("usednum"));
    }

    @Test
    void highAvailabilityModeCountsBitmaps() {
        System.setProperty("license.highavailability", "true");
        save("lic_userbitmapindex", 11L, "bitmapindex", 3);
        // a holder known only to the bitmap takes one of the two seats
        save("lic_usergroupbitmap", null, "group", G1, "bitindex", 99);
        // The bitmap row with bitindex 99 already holds one of G1's two seats. User 11, with
        // bitmap index 3, takes the second, and 12 is refused.
        assertEquals(Set.of(12L), ids(svc.addUserGroupById(Set.of(11L, 12L), Set.of(G1), ORG)));
        assertEquals(2, used(G1));
        // Removing 11 frees the seat, so 12 fits afterwards. deleteUserLic then frees 12's seat,
        // leaving only the bitmap holder counted.
        assertTrue(svc.removeUserLicGroupById(11L, Set.of(G1)));
        assertEquals(1, used(G1));
        assertTrue(svc.addUserGroupById(Set.of(12L), Set.of(G1), ORG).isEmpty());
        assertEquals(2, used(G1));
        svc.deleteUserLic(Set.of(12L));
        assertEquals(1, used(G1));
        assertEquals(0, used(G2));
    }

    /**
     * In high-availability mode the used count comes from the subscribed group info, not from
     * holder rows.
     */
    private long used(long group) {
        return svc.getSubscribedGroupInfo(List.of(group)).get(group).getUsedCount();
    }

    @Test
    void releaseGivesSeatsBackWithLogs() {
        svc.addUserGroupById(Set.of(11L, 12L), Set.of(G1, G2), ORG);
        // Assignment logs are cleared so that only the release logs remain for the final
        // assertion.
        DeleteServiceHelper.delete("lic_assignlog", null);
        assertTrue(svc.removeUserLicGroupById(11L, Set.of(G1)));
        // A second removal finds nothing to release and returns false, as does an unknown group
        // number.
        assertFalse(svc.removeUserLicGroupById(11L, Set.of(G1)));
        assertTrue(svc.removeUserLicGroupByNum(12L, Set.of("G901")));
        assertFalse(svc.removeUserLicGroupByNum(12L, Set.of("nope")));
        assertEquals("0/2", counts(G1));
        // User 13 never held G2, so it comes back as an error. User 11 is released, leaving G2 at
        // 1/4.
        assertEquals(Set.of(13L), ids(svc.deleteUserGroupById(Set.of(11L, 13L), Set.of(G2), null)));
        assertEquals(Set.of("12:2:1:100000"), holders(G2));
        assertEquals("1/4", counts(G2));
        assertEquals(Set.of("11:901:1:1:0", "12:901:1:1:0", "11:902:1:1:0"), logs());
    }

    @Test
    void failedReleaseRollsBack() {
        svc.addUserGroupById(Set.of(11L), Set.of(G1), ORG);
        // Renaming the licence table makes the seat update fail mid-release. The finally block
        // restores it so later tests still work.
        DB.execute(DBRoute.base, new SqlBuilder().append("ALTER TABLE t_lic_license RENAME TO t_lic_license_x"));
        try {
            assertEquals(Set.of(11L), ids(svc.deleteUserGroupById(Set.of(11L), Set.of(G1), null)));
            // Called while the table is still missing. The assertions below show the holder row
            // and the 1/1 counts survive both failed releases.
            svc.clearUserLicGroup(11L);
        } finally {
            DB.execute(DBRoute.base, new SqlBuilder().append("ALTER TABLE t_lic_license_x RENAME TO t_lic_license"));
        }
        assertEquals(Set.of("11:2:1:100000"), holders(G1));
        assertEquals("1/1", counts(G1));
    }

    @Test
    void clearDeleteAndDeleteUserLic() {
        svc.addUserGroupById(Set.of(11L, 12L, 13L), Set.of(G2), ORG);
        assertTrue(svc.clearUserLicGroup(11L));
        // With false, user 12 keeps G2. Only the call with null removes the row.
        svc.deleteUserLicGroup(Set.of(12L), false);
        assertEquals(3 - 1, holders(G2).size());
        svc.deleteUserLicGroup(Set.of(12L), null);
        svc.deleteUserLic(Set.of(13L));
        assertTrue(holders(G2).isEmpty());
        assertEquals("0/5", counts(G2));
        // Three releases (clear, delete, deleteUserLic) give three logs with operate 1.
        assertEquals(3, load("lic_assignlog", new QFilter("operate", "=", "1")).length);
    }

    @Test
    void disposeDisableUserLicMarksReleased() {
        svc.addUserGroupById(Set.of(11L, 12L), Set.of(G1), ORG);
        // Disposal keeps the row but marks it released (syncstatus 4, status 0) and returns its
        // seat, so counts go to 1/1. It records one sync log with one detail and links the row to
        // that log.
        svc.disposeDisableUserLic(Set.of(11L));
        assertEquals(Set.of("11:4:0:100000", "12:2:1:100000"), holders(G1));
        assertEquals("1/1", counts(G1));
        DynamicObject log = load("lic_licensesynclog")[0];
        assertEquals(1, load("lic_licensesyncdetail", new QFilter("taskid", "=", log.getPkValue())).length);
        assertEquals(log.getLong("id"), load("lic_userlicensegroup", new QFilter("user", "=", 11L))[0].getLong("synclogid"));
        // a released row is taken again by a new assignment
        assertTrue(svc.addUserGroupById(Set.of(11L), Set.of(G1), ORG).isEmpty());
        assertEquals(Set.of("11:2:1:100000", "12:2:1:100000"), holders(G1));
        assertEquals("2/0", counts(G1));
        // deleting a released row gives no second seat back
        svc.disposeDisableUserLic(Set.of(11L));
        // Deleting a row that is already released removes it without returning its seat a second
        // time, so counts stay 1/1.
        assertTrue(svc.deleteUserGroupById(Set.of(11L), Set.of(G1), null).isEmpty());
        assertEquals(Set.of("12:2:1:100000"), holders(G1));
        assertEquals("1/1", counts(G1));
    }

    @Test
    void autoAssignByPermission() {
        // The first call comes before app1, form1 and the control row exist, and while
        // enablepermtolic is off. No seat is taken.
        svc.addUsersLicGroupByBizAppAndBizObj(List.of(11L), Map.of("app1", List.of("form1")));
        save("bos_devportal_bizapp", "app1", "number", "app1", "isv", "kingdee", "isalluserapp", false);
        save("bos_formmeta", "form1", "number", "form1", "bizapp", "app1", "iscustomform", false);
        save("lic_licensegroupctrl", 1L, "group", G2, "bizapp", "app1", "bizobject", "form1");
        ThreadPools.awaitAll();
        assertTrue(holders(G2).isEmpty());
        param("enablepermtolic", "true");
        // The unknown app "ghost" is skipped. All three users get G2 through app1/form1, each with
        // a log of operatetype 1.
        svc.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(List.of(11L, 12L)), Map.of("app1", List.of("form1"), "ghost", List.of("x")));
        svc.addUserLicGroupByBizAppAndBizObj(13L, Map.of("app1", List.of("form1")));
        ThreadPools.awaitAll();
        assertEquals(Set.of("11:2:1:100000", "12:2:1:100000", "13:2:1:100000"), holders(G2));
        assertEquals(3, load("lic_assignlog", new QFilter("operatetype", "=", "1")).length);
    }

    @Test
    void addUserAllUserLicGroup() {
        // The parameter lists G2 as an all-user group, but nothing happens until
        // autoassignalluserlic is turned on.
        param("alluserlicegroup", "[{\"fbasedataid\":{\"id\":" + G2 + "}}]");
        svc.addUserAllUserLicGroup(new ArrayList<>(List.of(11L)));
        ThreadPools.awaitAll();
        assertTrue(holders(G2).isEmpty());
        param("autoassignalluserlic", "true");
        svc.addUserAllUserLicGroup(new ArrayList<>(List.of(11L, 12L)));
        ThreadPools.awaitAll();
        assertEquals(Set.of("11:2:1:100000", "12:2:1:100000"), holders(G2));
        // Automatic all-user assignment logs operatetype 5.
        assertEquals(Set.of("11:902:1:0:5", "12:902:1:0:5"), logs());
    }

    @Test
    void autoAssignGoesOnPastAFullGroup() {
        param("enablepermtolic", "true");
        param("autoassignalluserlic", "true");
        param("alluserlicegroup", "[{\"fbasedataid\":{\"id\":" + G1 + "}},{\"fbasedataid\":{\"id\":" + G2 + "}}]");
        // App 1 is linked to G1 and app 2 to G2 through licence-group control rows.
        for (int i = 1; i <= 2; i++) {
            save("bos_devportal_bizapp", "app" + i, "number", "app" + i, "isv", "kingdee", "isalluserapp", false);
            save("lic_licensegroupctrl", (long) i, "group", i == 1 ? G1 : G2, "bizapp", "app" + i, "bizobject", "form" + i);
        }
        // G1 (2 seats) refuses 13, who still gets G2
        svc.addUserAllUserLicGroup(new ArrayList<>(List.of(11L, 12L, 13L)));
        ThreadPools.awaitAll();
        assertEquals(Set.of("11:2:1:100000", "12:2:1:100000"), holders(G1));
        assertEquals(Set.of("11:2:1:100000", "12:2:1:100000", "13:2:1:100000"), holders(G2));
        // the single-user form: full G1 refuses 14, G2 takes 14
        save("bos_user", 14L, "number", "u14", "username", "u14", "fuid", 514L, "enable", true);
        svc.addUserLicGroupByBizAppAndBizObj(14L, Map.of("app1", List.of("form1"), "app2", List.of("form2")));
        ThreadPools.awaitAll();
        assertEquals(2, holders(G1).size());
        assertTrue(holders(G2).contains("14:2:1:100000"));
    }

    @Test
    void legalPersonWithoutSingleCorporateOrgOnlyLogsFailures() {
        param("autoassignalluserlic", "true");
        param("alluserlicegroup", "[{\"fbasedataid\":{\"id\":" + G2 + "}}]");
        param("legal_person_assign", "true");
        // Two corporate orgs are both administered by user 1, so legal-person mode finds no single
        // org to charge. User 11 gets only a failure log with status 0 and operatetype 5.
        for (long org : new long[]{300, 400}) {
            save("bos_org", org, "number", "o" + org, "parentid", 1L, "iscorporate", true, "enable", true);
            save("perm_adminchargeorg", org, "userid", 1L, "orgid", org);
        }
        svc.addUserAllUserLicGroup(new ArrayList<>(List.of(11L)));
        ThreadPools.awaitAll();
        assertTrue(holders(G2).isEmpty());
        assertEquals(Set.of("11:902:0:0:5"), logs());
    }

    @Test
    void addUsers2LicGroupDif() {
        save("lic_usergroupdif", 1L, "user", 11L, "uid", 511L);
        // Id 1 is not a user and 11 is already queued. Only 12 is added, with uid 512, and 11
        // keeps its single row.
        svc.addUsers2LicGroupDif(Set.of(1L, 11L, 12L));
        Map<Long, Long> queued = new HashMap<>();
        for (DynamicObject o : load("lic_usergroupdif")) {
            queued.put(o.getLong("user"), o.getLong("uid"));
        }
        assertEquals(Map.of(11L, 511L, 12L, 512L), queued);
    }

    @Test
    void logsAreStored() {
        svc.addLog(new RegisterUserLog("op", "desc", new Date(), 11L));
        assertEquals("desc", load("lic_reguserlog")[0].getString("opdescription"));
        LicenseSyncLog sync = new LicenseSyncLog();
        sync.setOperation("sync");
        // A sync log without detail rows is not stored. After one detail is added, both the log
        // and the detail are saved.
        svc.addLicSyncLog(sync);
        assertEquals(0, load("lic_licensesynclog").length);
        LicenseSyncDetailLog detail = new LicenseSyncDetailLog();
        detail.setUser("u11");
        sync.getLogs().add(detail);
        svc.addLicSyncLog(sync);
        assertEquals(1, load("lic_licensesynclog").length);
        assertEquals("u11", load("lic_licensesyncdetail")[0].getString("user"));
        System.setProperty("license.mq.maxpublishcount", "50"); // below the floor of 100
        try {
            List<LicenseAssignLog> assign = new ArrayList<>();
            for (long u = 11; u <= 15; u++) {
                assign.add(new LicenseAssignLog(new Date(), 1L, u, "d", 0, 0, G1, false));
            }
            // The timeout ensures that publishing five logs finishes under the lowered batch-size
            // setting.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> svc.addAssignLogs(assign));
            svc.addAssignLog(new LicenseAssignLog(new Date(), 1L, 16L, "d", G1, false));
        } finally {
            System.clearProperty("license.mq.maxpublishcount");
        }
        assertEquals(6, load("lic_assignlog").length);
        // A message that is not a log is published to the license_service queue. It must create no
        // check log and leave the six assignment logs unchanged.
        MQFactory.get().createSimplePublisher("base", "license_service").publish("not a log");
        assertEquals(0, load("lic_licchecklog").length);
        assertEquals(6, load("lic_assignlog").length);
    }
}
