package kd.bos.license.service.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The tenant's licence facts, read from the lic_* tables. Only the groups a user holds are kept
 * in LicenseCacheMrg (dropped by reLoadLicenseCache and when the user's groups change); the rest is
 * read fresh on every call.
 */
public class LicenseCache {

    private static final String TYPE_UPLOAD_PROGRESS = "lic_uploadreguserprogress";
    private static final String STANDARD = "Standard";
    /** Data ("ctrl", "group", "isvCtrl") whose last load failed: checks that depend on it deny. */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();

    /** Ids (as text) of those groups that the user holds; a released row (status '0') holds nothing. */
    public static Set<String> getUserLicenseGroups(Long userId, List<Long> groupIds) {
        String type = LicenseCacheMrg.getType4UserLicenseGroups();
        String key = String.valueOf(userId);
        String held = LicenseCacheMrg.getCache(type, key);
        if (held == null) {
            held = DB.query(DBRoute.base, "select fgroupid from t_lic_userlicensegroup where fuserid = ? and fgroupid is not null and (fstatus is null or fstatus <> '0')",
                    new Object[]{userId}, rs -> {
                        StringJoiner ids = new StringJoiner(",");
                        while (rs.next()) {
                            ids.add(rs.getString(1));
                        }
                        return ids.toString();
                    });
            LicenseCacheMrg.putCache(type, key, held);
        }
        Set<String> result = new HashSet<>();
        for (String id : held.split(",")) {
            if (!id.isEmpty() && (groupIds == null || groupIds.contains(Long.valueOf(id)))) {
                result.add(id);
            }
        }
        return result;
    }

    /** The end of the group's period (see groupPeriod); null when none was bought. */
    public static Date getExpireDateByGroup(Long groupId) {
        return groupPeriod(groupId)[1];
    }

    /** The begin of the group's period (see groupPeriod); null when none was bought. */
    public static Date getBeginDateByGroup(Long groupId) {
        return groupPeriod(groupId)[0];
    }

    /** Begin and end of one licence detail of the group: the one covering now, else the one ending last. */
    private static Date[] groupPeriod(Long groupId) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        return load("group", () -> DB.query(DBRoute.base, "select ld.fbegindate, ld.fenddate from t_lic_licensedetail ld inner join t_lic_license l on l.fid = ld.fid"
                        + " where ld.fgroupid = ? order by case when ld.fbegindate <= ? and ld.fenddate >= ? then 0 else 1 end, ld.fenddate desc",
                new Object[]{groupId, now, now}, rs -> rs.next() ? new Date[]{date(rs.getTimestamp(1)), date(rs.getTimestamp(2))} : new Date[2]));
    }

    public static boolean isCircuitBreaker(String key) {
        return BROKEN.contains(key);
    }

    /** Current-version groups, latest-version groups and module numbers that control the form. */
    public static LicenseGroupCtrl getLicenseGroupCtrl(String bizAppId, String bizObjId) {
        return load("ctrl", () -> {
            LicenseGroupCtrl ctrl = new LicenseGroupCtrl();
            DB.query(DBRoute.base, "select fgroupid, flatestversion, fmodule from t_lic_licensegroupctrl where fbizappid = ? and fbizobjectid = ?",
                    new Object[]{bizAppId, bizObjId}, rs -> {
                        while (rs.next()) {
                            long groupId = rs.getLong(1);
                            if (!rs.wasNull()) {
                                ("1".equals(rs.getString(2)) ? ctrl.getLatestVersionGroups() : ctrl.getCurVersionGroups()).add(groupId);
                            }
                            if (StringUtils.isNotBlank(rs.getString(3))) {
                                ctrl.getModules().add(rs.getString(3));
                            }
                        }
                        return null;
                    });
            LicenseCacheMrg.putCache(LicenseCacheMrg.getType4CtrlGroup(), "version", String.valueOf(System.currentTimeMillis()));
            return ctrl;
        });
    }

    /** Numbers of the modules the licences hold. */
    public static Set<String> getLicenseModules() {
        Set<String> modules = new HashSet<>();
        for (Object[] row : licenseModules()) {
            modules.add((String) row[0]);
        }
        return modules;
    }

    public static DynamicObject getGroupByID(Long groupId) {
        return BusinessDataServiceHelper.loadSingle(groupId, "lic_group");
    }

    /** Upper-case module number -> its periods {begin, end}, the latest end first. */
    public static Map<String, List<Date[]>> getLicenseModuleValidDateCache() {
        Map<String, List<Date[]>> result = new HashMap<>();
        for (Object[] row : licenseModules()) {
            result.computeIfAbsent(((String) row[0]).toUpperCase(), k -> new ArrayList<>()).add(new Date[]{(Date) row[1], (Date) row[2]});
        }
        return result;
    }

    private static List<Object[]> licenseModules() {
        return DB.query(DBRoute.base, "select m.fmodule, m.fbegindate, m.fenddate from t_lic_licensemodule m inner join t_lic_license l on l.fid = m.fid"
                + " where m.fmodule is not null order by m.fenddate desc", rs -> rows(rs, true));
    }

    /** {begin, end} of each licence that holds the group. */
    public static List<Object[]> getGroupLicFileValidDateCache(Long groupId) {
        return DB.query(DBRoute.base, "select l.factivedate, l.fexpdate from t_lic_license l where exists"
                + " (select 1 from t_lic_licensedetail ld where ld.fid = l.fid and ld.fgroupid = ?)", new Object[]{groupId}, rs -> rows(rs, false));
    }

    /** The model type of the standard licence; 0 without one. */
    public static int getModelType() {
        return DB.query(DBRoute.base, "select fmodeltype from t_lic_license where findustry = ? and fmodeltype is not null order by fid",
                new Object[]{STANDARD}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    /** The ISVs of the products that the licences cover. */
    public static List<ISVProdInfo> getAllISVProd() {
        return load("isvCtrl", () -> DB.query(DBRoute.base, "select distinct p.fisv from t_lic_isvprod p inner join t_lic_license l on l.fprodid = p.fid"
                + " where p.fisv is not null", rs -> {
                    List<ISVProdInfo> prods = new ArrayList<>();
                    while (rs.next()) {
                        prods.add(new ISVProdInfo(rs.getString(1)));
                    }
                    return prods;
                }));
    }

    /** The account's stored upload progress (JSON); null when none is stored. */
    public static String getUploadRegUserProgress() {
        return LicenseCacheMrg.getCache(TYPE_UPLOAD_PROGRESS, RequestContext.get().getAccountId());
    }

    public static void updateUploadRegUserProgress(String json) {
        LicenseCacheMrg.putCache(TYPE_UPLOAD_PROGRESS, RequestContext.get().getAccountId(), json);
    }

    /** isTemLic, isShowWaterMark and sceneType of the standard licence; empty without one. */
    public static Map<String, String> getTempLicenseCache() {
        return DB.query(DBRoute.base, "select fistemplic, fshowwatermark, fscenetype from t_lic_license where findustry = ? order by fid",
                new Object[]{STANDARD}, rs -> {
                    Map<String, String> temp = new HashMap<>(4);
                    if (rs.next()) {
                        String[] keys = {"isTemLic", "isShowWaterMark", "sceneType"};
                        for (int i = 0; i < keys.length; i++) {
                            if (rs.getString(i + 1) != null) {
                                temp.put(keys[i], rs.getString(i + 1).trim());
                            }
                        }
                    }
                    return temp;
                });
    }

    /** The ';'-joined ids of the licence groups that lic_appgroup gives the app. */
    public static String checkAppInLicenseCtrl(String appId) {
        return DB.query(DBRoute.base, "select flicgroupid from t_lic_appgroup where fbizappid = ? and flicgroupid is not null order by fid",
                new Object[]{appId}, rs -> {
                    StringJoiner ids = new StringJoiner(";");
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                    return ids.toString();
                });
    }

    /** Whether a licence controls the amount of users regardless of time. */
    public static boolean isCtrlAmountIgnoreTime() {
        return DB.query(DBRoute.base, "select count(1) from t_lic_license where fctrlamountignoretime = ?",
                new Object[]{"1"}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    private static <T> T load(String breaker, Supplier<T> loader) {
        try {
            T value = loader.get();
            BROKEN.remove(breaker);
            return value;
        } catch (RuntimeException e) {
            BROKEN.add(breaker);
            throw e;
        }
    }

    /** Rows of [text,] begin, end. */
    private static List<Object[]> rows(ResultSet rs, boolean text) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        int i = text ? 1 : 0;
        while (rs.next()) {
            Object[] period = {date(rs.getTimestamp(i + 1)), date(rs.getTimestamp(i + 2))};
            rows.add(text ? new Object[]{rs.getString(1), period[0], period[1]} : period);
        }
        return rows;
    }

    private static Date date(Timestamp ts) {
        return ts == null ? null : new Date(ts.getTime());
    }
}
