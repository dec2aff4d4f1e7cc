package kd.bos.license.service.cache;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gray (trial) licence data of the tenant, read from the gray tables on every call:
 * t_lic_grayfeaturescheme (+ t_lic_grayfeatureschemeobj, the forms a scheme controls),
 * t_lic_grayfeature (the tenant's gray licences, by scheme number) and t_lic_graylabel.
 */
public class LicenseGrayCache {

    private static final Log logger = LogFactory.getLog(LicenseGrayCache.class);

    /** A gray licence ending within this many days (or already ended) is reminded of. */
    private static final int REMIND_DAYS = 30;

    private static final String TYPE_CLOUD = "cloud";
    private static final String TYPE_APP = "app";
    private static final String TYPE_OBJECT = "object";

    /** The number of the scheme that controls the form, "" when none does. */
    public static String getGrayLicenseFeatureCtrl(String entityNum) {
        if (entityNum == null) {
            return "";
        }
        return DB.query(DBRoute.base, "SELECT s.fnumber FROM t_lic_grayfeatureschemeobj e INNER JOIN t_lic_grayfeaturescheme s"
                + " ON s.fid = e.fid WHERE e.fbizobj = ? ORDER BY s.fnumber", new Object[]{entityNum},
                rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : "");
    }

    /** The tenant's gray licence of the scheme: the one in force now, else the latest ending; null when none. */
    public static GrayFeature getHasLicGrayFeatureinfo(String featureScmNum) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        return DB.query(DBRoute.base, "SELECT fbegindate, fenddate FROM t_lic_grayfeature WHERE fschemenumber = ?"
                + " AND fbegindate IS NOT NULL AND fenddate IS NOT NULL ORDER BY fenddate DESC", new Object[]{featureScmNum}, rs -> {
            GrayFeature first = null;
            while (rs.next()) {
                GrayFeature f = new GrayFeature(featureScmNum, toDate(rs.getTimestamp(1)), toDate(rs.getTimestamp(2)));
                if (f.getBeginDate().before(now) && f.getEndDate().after(now)) {
                    return f;
                }
                if (first == null) {
                    first = f;
                }
            }
            return first;
        });
    }

    /** Whether any gray licence has ended or ends within {@link #REMIND_DAYS} days. */
    public static boolean isGrayLicExpiringSoon() {
        Integer count = DB.query(DBRoute.base, "SELECT COUNT(1) FROM t_lic_grayfeature WHERE fenddate < ?",
                new Object[]{remindLimit()}, rs -> rs.next() ? rs.getInt(1) : 0);
        return count != null && count > 0;
    }

    /**
     * The end date to remind the user of: among the schemes controlling the form, or a form of the
     * app or cloud, each taken with its latest-ending licence, the earliest end that has passed or
     * falls within {@link #REMIND_DAYS} days; null when there is nothing to remind.
     */
    public static Date getExpiringGrayEndDate(Long userId, String bizObjNumber, String appNumber, String cloud) {
        Date res = DB.query(DBRoute.base, "SELECT MAX(g.fenddate) FROM t_lic_grayfeature g WHERE g.fschemenumber IN"
                + " (SELECT s.fnumber FROM t_lic_grayfeaturescheme s INNER JOIN t_lic_grayfeatureschemeobj e ON e.fid = s.fid"
                + " WHERE e.fbizobj = ? OR e.fbizapp = ? OR e.fcloud = ?) GROUP BY g.fschemenumber",
                new Object[]{bizObjNumber, appNumber, cloud}, rs -> {
            Timestamp limit = remindLimit();
            Date min = null;
            while (rs.next()) {
                Timestamp end = rs.getTimestamp(1);
                if (end != null && end.before(limit) && (min == null || end.before(min))) {
                    min = toDate(end);
                }
            }
            return min;
        });
        logger.debug("LicenseGrayCache.getExpiringGrayEndDate userId={},bizObj={},app={},cloud={},res={}", userId, bizObjNumber, appNumber, cloud, res);
        return res;
    }

    /** Cloud id -> its label fields (number, name, label). */
    public static Map<String, Map<String, String>> getAllGrayCloudLabelInfo() {
        return readLabels(TYPE_CLOUD).getOrDefault("", new HashMap<>());
    }

    /** App number -> its label fields (number, name, label). */
    public static Map<String, Map<String, String>> getAllGrayAppLabelInfo() {
        return readLabels(TYPE_APP).getOrDefault("", new HashMap<>());
    }

    /** App number -> form number -> the form's label fields (number, name, label). */
    public static Map<String, Map<String, Map<String, String>>> getAllGrayObjectLabelInfo() {
        return readLabels(TYPE_OBJECT);
    }

    /** The labels of one type grouped by app number ("" for clouds and apps). */
    private static Map<String, Map<String, Map<String, String>>> readLabels(String type) {
        return DB.query(DBRoute.base, "SELECT fnumber, fappnumber, fname, flabel FROM t_lic_graylabel WHERE ftype = ? ORDER BY fid",
                new Object[]{type}, rs -> {
            Map<String, Map<String, Map<String, String>>> res = new HashMap<>();
            while (rs.next()) {
                String number = rs.getString(1);
                String appNumber = TYPE_OBJECT.equals(type) ? rs.getString(2) : "";
                if (number == null || appNumber == null) {
                    continue;
                }
                Map<String, String> info = new LinkedHashMap<>(4);
                info.put("number", number);
                info.put("name", rs.getString(3));
                info.put("label", rs.getString(4));
                res.computeIfAbsent(appNumber, k -> new HashMap<>()).put(number, info);
            }
            return res;
        });
    }

    private static Timestamp remindLimit() {
        return new Timestamp(System.currentTimeMillis() + REMIND_DAYS * 24L * 3600 * 1000);
    }

    private static Date toDate(Timestamp ts) {
        return ts == null ? null : new Date(ts.getTime());
    }
}
