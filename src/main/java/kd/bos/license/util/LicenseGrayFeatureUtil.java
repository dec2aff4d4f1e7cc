package kd.bos.license.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.bean.gray.GrayFeatureScheme;

public class LicenseGrayFeatureUtil {

    /** The gray feature scheme with the given number, with its name; null when there is none. */
    public static GrayFeatureScheme getGrayFeatureInfo(String featureScmNum) {
        return DB.query(DBRoute.base, "SELECT fnumber, fname FROM t_lic_grayfeaturescheme WHERE fnumber = ?",
                new Object[]{featureScmNum}, rs -> rs.next() ? new GrayFeatureScheme(rs.getString(1), rs.getString(2)) : null);
    }
}
