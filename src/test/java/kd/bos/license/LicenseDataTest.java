/*
 * Tests the licence service's read side against licence, group, user and app rows written through
 * the ORM: product data and mode, expiry warnings, group periods, seat counts, bought groups and
 * apps, the user-group cache and upload progress. setUp empties every entity it touches, reloads
 * the licence cache and seeds groups 5 (type 1), 7 and 16 (type 2). Each test then saves licences
 * through license(), whose dates are offsets from TODAY, and asserts what the service reports. The
 * cache reload must come after the deletes, because the service keeps user-group data until
 * reloaded. tearDown restores user 1 after expireNotice switches to user 2.
 */
package kd.bos.license;

import static kd.bos.license.TestRows.save;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LicenseDataTest {
    /**
     * Milliseconds in one day, 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Reset in each setUp so that every test measures its offsets from its own start.
     */
    private static Date TODAY;
    private final ILicenseService ls = ServiceFactory.getService(ILicenseService.class);

    @BeforeEach
    void setUp() {
        // Integer division drops the milliseconds, so 1700000000123 becomes 1700000000000. Dates
        // derived from TODAY are compared for equality with dates the service returns.
        TODAY = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Each test starts from empty tables. Assertions such as getProductInfo().isEmpty() and
        // the default mode values depend on this.
        for (String e : new String[]{"lic_license", "lic_group", "lic_isvprod", "lic_userlicensegroup", "lic_appgroup",
                "lic_appwhitelist", "lic_licensegroupctrl", "lic_module", "bos_user"}) {
            DeleteServiceHelper.delete(e, null);
        }
        // The reload clears cached data from a previous test. userGroupsAreCachedUntilReload shows
        // that deleted rows stay visible until this call.
        ls.reLoadLicenseCache();
        // The type matters for version 1 licences: versionOneNamesAndAssignCount expects only type
        // "1" groups to be renamed.
        group(5L, "G5", "1", "Finance");
        group(7L, "G7", "2", "Portal");
        group(16L, "G16", "2", "SMS");
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * days(-10) is ten days before TODAY and days(30) is thirty days after.
     */
    private static Date days(long n) {
        return new Date(TODAY.getTime() + n * DAY);
    }


    private static void group(long id, String number, String type, String name) {
        save("lic_group", id, "number", number, "type", type, "name", name);
    }

    /** A standard licence valid from -10 to expDays, with details {group, total, assigned, remain}. */
    private static DynamicObject license(long id, String version, long expDays, Object[] extra, long[]... details) {
        // The licence object is returned so that a caller can change a detail row and save it
        // again, as the renewal case does.
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("lic_license");
        l.set("id", id);
        Object[] kv = {"industry", "Standard", "softwarename", "kingdee cloud", "productversion", version,
                "activedate", days(-10), "expdate", days(expDays), "prodinstcode", "P" + id};
        for (Object[] pairs : new Object[][]{kv, extra}) {
            for (int i = 0; i < pairs.length; i += 2) {
                l.set((String) pairs[i], pairs[i + 1]);
            }
        }
        DynamicObjectCollection c = l.getDynamicObjectCollection("lic_licensedetail");
        for (long[] d : details) {
            // Each long[] is {group, total, assigned, remain}, narrowed to int. Each detail row
            // shares the licence's begin and end dates until a caller changes them.
            DynamicObject row = new DynamicObject(c.getDynamicObjectType());
            row.set("group", d[0]);
            row.set("totalcount", (int) d[1]);
            row.set("assignedcount", (int) d[2]);
            row.set("remaincount", (int) d[3]);
            row.set("begindate", days(-10));
            row.set("enddate", days(expDays));
            c.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{l});
        return l;
    }

    @Test
    void productInfoAndMode() {
        // With no licence the service falls back to defaults: no product info, version "7.0", mode
        // 3, not single-org mode, and isCosmic true.
        assertTrue(ls.getProductInfo().isEmpty());
        assertTrue(ls.getProductInfos().isEmpty());
        assertEquals("7.0", ls.getProductVersion());
        assertEquals(3, ls.getModeType());
        assertFalse(ls.isSingleOrgManageMode());
        assertTrue(ls.isCosmic());
        save("lic_isvprod", "1I6CUBKTC4GZ", "prodname", "Cosmic", "producttag", "T");
        // This licence's productversion is "1.5" and its modeltype is 1. The assertions below
        // expect the reported version to be "1.0", not the stored one.
        license(1L, "1.5", 100, new Object[]{"prodid", "1I6CUBKTC4GZ", "modeltype", 1}, new long[]{5, 10, 0, 10});
        Map<String, String> info = ls.getProductInfo();
        assertEquals("1I6CUBKTC4GZ", info.get("prodid"));
        assertEquals("T", info.get("productTag"));
        List<Map<String, String>> infos = ls.getProductInfos();
        assertEquals(1, infos.size());
        Map<String, String> only = infos.get(0);
        assertEquals(List.of("P1", "kingdee cloud", "1.5", new SimpleDateFormat("yyyy-MM-dd").format(days(100))),
                List.of(only.get("prodInstCode"), only.get("softwarename"), only.get("productversion"), only.get("expdate")));
        assertEquals("1.0", ls.getProductVersion());
        assertEquals(1, ls.getModeType());
        assertTrue(ls.isSingleOrgManageMode());
        assertFalse(ls.isCosmic());
        // G5 appears in the licence details and G7 does not, so only G5 yields product info.
        assertEquals(1, ls.getProdInfosByGroup("G5").size());
        assertTrue(ls.getProdInfosByGroup("G7").isEmpty());
        DeleteServiceHelper.delete("lic_license", null);
        // A licence with a null version and modeltype 2 is expected to report version "2.1".
        license(2L, null, 100, new Object[]{"modeltype", 2});
        assertEquals("2.1", ls.getProductVersion());
    }

    @Test
    void validateLicDate() {
        // Having no licence at all counts as expired.
        assertEquals(true, ls.validateLicDate().get("expire"));
        license(1L, "7.0", -1, new Object[0]);
        assertEquals(true, ls.validateLicDate().get("expire"));
        DeleteServiceHelper.delete("lic_license", null);
        // Ten days left falls inside the warning window: the licence is not expired but a message
        // is present. At 100 days left, no message is expected.
        license(1L, "7.0", 10, new Object[0]);
        Map<String, Object> soon = ls.validateLicDate();
        assertEquals(false, soon.get("expire"));
        assertNotNull(soon.get("msg"));
        DeleteServiceHelper.delete("lic_license", null);
        license(1L, "7.0", 100, new Object[0]);
        assertNull(ls.validateLicDate().get("msg"));
    }

    @Test
    void expireNotice() {
        List<Map<String, Object>> none = ls.getLicenseExpireNotice();
        // Even with no licence, one notice is returned, with 0 days.
        assertEquals(1, none.size());
        assertEquals(0, none.get(0).get("days"));
        // User 1 is saved with number "administrator". The notice names the product via the prodid
        // linked to lic_isvprod.
        save("bos_user", 1L, "number", "administrator");
        save("lic_isvprod", "PX", "prodname", "ProdX", "name", "ProdX");
        license(1L, "7.0", 10, new Object[]{"prodid", "PX"});
        assertEquals(10, ls.getLicenseExpireNotice().get(0).get("days"));
        assertTrue(((String) ls.getLicenseExpireNotice().get(0).get("msg")).contains("ProdX"));
        // Switching to user 2, who has no bos_user row, yields no notices. tearDown switches back
        // to user 1.
        RequestContext.get().setCurrUserId(2L);
        assertTrue(ls.getLicenseExpireNotice().isEmpty());
        DeleteServiceHelper.delete("lic_license", null);
        license(1L, "7.0", -2, new Object[]{"prodid", "PX"});
        // A licence that ended two days ago reports -2 days.
        assertEquals(-2, ls.getLicenseExpireNotice().get(0).get("days"));
    }

    @Test
    void groupPeriodsAndTemporaryLicense() {
        assertNull(ls.getExpireDateByGroup(5L));
        assertTrue(ls.getGroupTimeRange(null).isEmpty());
        // Temporary licence with a watermark and scene type DEV. The detail for group 5 runs from
        // days(-10) to days(30).
        license(1L, "7.0", 30, new Object[]{"istemplic", "1", "showwatermark", "1", "scenetype", "DEV"}, new long[]{5, 10, 0, 10});
        assertEquals(days(30), ls.getExpireDateByGroup(5L));
        assertNull(ls.getExpireDateByGroup(7L));
        // Group id 0 is expected to report the licence's begin date, days(-10).
        assertEquals(days(-10), ls.getGroupTimeRange(0L).get("beginDate"));
        assertEquals(days(30), ls.getGroupTimeRange(5L).get("expireDate"));
        assertTrue(ls.isTemporaryLicense());
        // The label expected for scene type DEV.
        assertEquals("开发环境", ls.getLicenseType());
        // an expired licence and a renewal not yet begun: no period covers today
        DeleteServiceHelper.delete("lic_license", null);
        license(1L, "7.0", -5, new Object[0], new long[]{5, 10, 0, 10});
        DynamicObject renewal = license(2L, "7.0", 300, new Object[0], new long[]{5, 10, 0, 10});
        // The renewal's G5 period is moved to start in five days, then re-saved. The old licence
        // ended five days ago, so no detail covers today.
        renewal.getDynamicObjectCollection("lic_licensedetail").get(0).set("begindate", days(5));
        SaveServiceHelper.save(new DynamicObject[]{renewal});
        assertFalse(ls.checkPerformGroup("G5").getHasLicense());
        DeleteServiceHelper.delete("lic_license", null);
        // The overridden softwarename names an education edition. The assertion below expects the
        // matching licence type label.
        license(1L, "7.0", 30, new Object[]{"istemplic", "0", "showwatermark", "0", "softwarename", "kingdee cloud 5.0 for education"});
        assertFalse(ls.isTemporaryLicense());
        assertEquals("教学版许可", ls.getLicenseType());
    }

    @Test
    void seatsAndGroups() {
        // Two licences share group 5 with totals of 10 and 5. Group 7 carries the large total
        // 999999 with 2 assigned. Group 16 exists only in the second licence.
        license(1L, "7.0", 30, new Object[]{"ctrlamountignoretime", "1"}, new long[]{5, 10, 3, 6}, new long[]{7, 999999, 2, 0});
        license(2L, "7.0", 30, new Object[0], new long[]{5, 5, 0, 6}, new long[]{16, 3, 0, 3});
        // The totals are summed across licences: 10 + 5 = 15.
        assertEquals(15, ls.getTotalNumber(5L));
        assertEquals(999999, ls.getTotalNumberNoUpdateCache(7L));
        // A group found in no licence detail has a total of 0.
        assertEquals(0, ls.getTotalNumber(8L));
        save("lic_userlicensegroup", 1L, "user", 2L, "group", 5L, "status", "1", "syncstatus", "2");
        assertEquals(5, ls.getRemainNumber(5L), "the remainder minus users in sync status 2");
        // Used counts come from the assigned count of group 7 (2). Group 8, which is absent, maps
        // to 0 instead of being dropped.
        Map<Long, Integer> used = ls.getUsedQuantityByGroups(Arrays.asList(7L, 8L));
        assertEquals(Map.of(7L, 2, 8L, 0), used);
        Map<Long, LicenseGroupInfo> sub = ls.getSubscribedGroupInfo(Arrays.asList(7L, 16L));
        assertTrue(sub.get(7L).isUDD());
        // The subscribed total of group 16 is expected to be 30000 for a detail total of 3.
        assertEquals(30000L, sub.get(16L).getTotalCount());
        assertEquals(Map.of(5L, "Finance", 7L, "Portal", 16L, "SMS"), ls.getHasBoughtLicGroup());
        // Group 5 and group 7 both link to app1, so app1 is bought. checkAppInLicenseCtrl joins
        // the linked group ids with ";".
        save("lic_appgroup", 1L, "bizapp", "app1", "licgroup", 5L);
        save("lic_appgroup", 2L, "bizapp", "app1", "licgroup", 7L);
        assertEquals(Collections.singleton("app1"), ls.getHasBoughtBizApp());
        assertEquals("5;7", ls.checkAppInLicenseCtrl("app1"));
        save("lic_appwhitelist", 1L, "bizapp", "appW");
        // Available apps are the bought apps plus the whitelisted ones.
        assertEquals(Set.of("app1", "appW"), ls.getAvailableApps());
    }

    @Test
    void versionOneNamesAndAssignCount() {
        license(1L, "1.0", 30, new Object[0], new long[]{5, 10, 0, 10}, new long[]{7, 10, 0, 10});
        Map<Long, String> bought = ls.getHasBoughtLicGroup();
        // Under a version "1.0" licence, group 5 (type 1) takes its name from
        // LicenseServiceImpl.getGroupInfo(). Group 7 (type 2) keeps "Portal".
        assertEquals(LicenseServiceImpl.getGroupInfo().get("5"), bought.get(5L));
        assertEquals("Portal", bought.get(7L), "only groups of type 1 take their version 1 name");
        // An empty map updates nothing and returns false.
        assertFalse(ls.updateLicGroupAssignCount(new HashMap<>()));
        // Both groups are given 4. Afterwards only group 7's remaincount drops, from 10 to 6, and
        // group 5's stays at 10.
        assertTrue(ls.updateLicGroupAssignCount(Map.of(7L, 4, 5L, 4)));
        DynamicObject l = BusinessDataServiceHelper.loadSingle(1L, "lic_license");
        for (DynamicObject d : l.getDynamicObjectCollection("lic_licensedetail")) {
            assertEquals(d.getLong("group_id") == 7L ? 6 : 10, d.getInt("remaincount"));
        }
    }

    @Test
    void checkEntityMaxData() {
        assertFalse(ls.checkEntityMaxData("lic_module"));
        // Direct SQL fills the module table with generated rows, enough to make checkEntityMaxData
        // report the limit as reached.
        DB.execute(DBRoute.base, new SqlBuilder().append("insert into t_lic_module (fid) select x from system_range(1, 501)"));
        assertTrue(ls.checkEntityMaxData("lic_module"));
    }

    @Test
    void userGroupsAreCachedUntilReload() {
        save("bos_user", 2L, "number", "u2", "isactived", true);
        assertTrue(ls.isUserActived(2L));
        license(1L, "7.0", 30, new Object[0], new long[]{5, 10, 0, 10});
        // Status 1 with syncstatus 1 holds the group. Status 0 with syncstatus 4 is a released
        // row.
        save("lic_userlicensegroup", 1L, "user", 2L, "group", 5L, "status", "1", "syncstatus", "1");
        save("lic_userlicensegroup", 2L, "user", 3L, "group", 5L, "status", "0", "syncstatus", "4");
        assertTrue(ls.checkUserInGroup(2L, 5L).getHasLicense());
        assertFalse(ls.checkUserInGroup(3L, 5L).getHasLicense(), "a released row holds nothing");
        // After the rows are deleted, the cached answer is still true until reLoadLicenseCache
        // runs.
        DeleteServiceHelper.delete("lic_userlicensegroup", null);
        assertTrue(ls.checkUserInGroup(2L, 5L).getHasLicense());
        ls.reLoadLicenseCache();
        assertFalse(ls.checkUserInGroup(2L, 5L).getHasLicense());
    }

    @Test
    void uploadProgressKeepsMessages() {
        // Messages set between two progress updates must survive the second update. hasSyncNum
        // reflects the later value of 10.
        ls.updateUploadRegUserProgress(true, 1, 10, false, false, true, false);
        ls.setUploadRegUserMsg("down", "up");
        ls.updateUploadRegUserProgress(false, 10, 10, true, true, false, false);
        String json = ls.getUploadRegUserProgress();
        assertTrue(json.contains("\"down\"") && json.contains("\"up\"") && json.contains("\"hasSyncNum\":10"), json);
    }
}
