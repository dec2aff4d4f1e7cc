package kd.bos.license.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the licence expiry notice.
 */
public class LicenseExpireUtil {

    /** Calendar days from from to to; negative when to is past. */
    public static int differentDays(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(day(from), day(to));
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The administrator user (number "administrator"); null when there is none. */
    public static AdminInfo getAdministratorInfo() {
        DynamicObject admin = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter[]{new QFilter("number", "=", "administrator")});
        if (admin == null) {
            return null;
        }
        AdminInfo info = new AdminInfo();
        info.setUserid(admin.getLong("id"));
        return info;
    }
}
