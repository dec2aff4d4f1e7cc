/*
 * Tests the gray (trial) feature licence service: schemes link a cloud, app and form, and licence
 * rows give each scheme a date window. The gray_license app parameter switches the whole service
 * on or off. setUp empties the entities, turns the switch on, and saves scheme GS1 ("Smart
 * Ledger": cloud FI, app gapp, form gform) and the unnamed scheme GS2 (app gapp2, form gform2, no
 * cloud). Tests add licence windows with lic() relative to the current time and check access
 * results, notice types, config, control-file parsing, label lists, and the fallback from the
 * regular licence check. switchOff() is called last in several tests to show that every answer
 * collapses once the switch is off.
 */
package kd.bos.license;

import static kd.bos.license.TestRows.save;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.license.api.bean.LicenseGrayNotice.NoticeType;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LicenseGrayServiceTest {
    /**
     * Milliseconds in one day, 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final ILicenseGrayService gs = ServiceFactory.getService(ILicenseGrayService.class);

    @BeforeEach
    void setUp() {
        for (String e : new String[]{"lic_grayfeaturescheme", "lic_grayfeature", "lic_graylabel", "lic_grayconfig",
                "bos_appparameter", "bos_devportal_appmenu", "bos_devportal_bizapp", "bos_formmeta"}) {
            DeleteServiceHelper.delete(e, null);
        }
        param(1, "gray_license", true);
        scheme(10L, "GS1", "Smart Ledger", "FI", "gapp", "gform");
        scheme(11L, "GS2", "", null, "gapp2", "gform2");
    }

    /**
     * Each scheme has exactly one entry row linking it to a cloud, app and form. A null cloud
     * leaves that link empty.
     */
    private static void scheme(long id, String number, String name, String cloud, String app, String form) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("lic_grayfeaturescheme");
        s.set("id", id);
        s.set("number", number);
        s.set("name", name);
        DynamicObjectCollection c = s.getDynamicObjectCollection("entryentity");
        DynamicObject e = new DynamicObject(c.getDynamicObjectType());
        e.set("cloud", cloud);
        e.set("bizapp", app);
        e.set("bizobj", form);
        c.add(e);
        SaveServiceHelper.save(new DynamicObject[]{s});
    }


    /**
     * Writes a root-org app parameter whose value is the text "true" or "false". The id must be
     * unique per row, so callers pass 1, 2 and 3.
     */
    private static void param(long id, String key, boolean on) {
        save("bos_appparameter", id, "appid", "83bfebc8000037ac", "viewtype", "15", "orgid", ParameterOrgUtils.getParamRootOrgId(),
                "actbookid", 0L, "key", key, "value", String.valueOf(on));
    }

    /**
     * Offsets are whole days from the current time. For example, (-10, -1) ended yesterday. The
     * end date is returned so a test can look for it in a notice message.
     */
    private static Date lic(long id, String scheme, long beginDays, long endDays) {
        long now = System.currentTimeMillis();
        Date end = new Date(now + endDays * DAY);
        save("lic_grayfeature", id, "featurescheme", scheme, "begindate", new Date(now + beginDays * DAY), "enddate", end);
        return end;
    }

    /**
     * Deleting every parameter also removes turn_off_gray_notice before the switch is written as
     * false.
     */
    private static void switchOff() {
        DeleteServiceHelper.delete("bos_appparameter", null);
        param(2, "gray_license", false);
    }

    @Test
    void checkGrayLicense() {
        // A form in no scheme is not controlled, so the result is null rather than a refusal.
        assertNull(gs.checkGrayLicense("otherform"));
        LicenseCheckResult r = gs.checkGrayLicense("gform");
        assertFalse(r.getHasLicense());
        // The refusal message names the scheme. GS2 has an empty name, so its number is expected
        // instead.
        assertTrue(r.getMsg().contains("Smart Ledger"), r.getMsg());
        assertTrue(gs.checkGrayLicense("gform2").getMsg().contains("GS2"));
        // The three windows ended yesterday, start tomorrow, and cover now. Only the last one
        // grants access.
        lic(20, "GS1", -10, -1);
        assertFalse(gs.checkGrayLicense("gform").getHasLicense());
        lic(21, "GS1", 1, 30);
        assertFalse(gs.checkGrayLicense("gform").getHasLicense());
        lic(22, "GS1", -1, 10);
        assertTrue(gs.checkGrayLicense("gform").getHasLicense());
        switchOff();
        // With the switch off, even a scheme form gets no check result.
        assertNull(gs.checkGrayLicense("gform"));
    }

    @Test
    void expiringNotice() {
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "gform").getType());
        lic(20, "GS1", -10, 100);
        // A window ending in 100 days is too far away for a notice.
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "gform").getType());
        Date end = lic(21, "GS2", -10, -2);
        LicenseGrayNotice n = gs.getExpiringGrayFeatureNotice(1L, "gform2");
        assertEquals(NoticeType.EXPIRED, n.getType());
        // The expired notice quotes the end date formatted as yyyy-MM-dd.
        assertTrue(n.getMessage().contains(new SimpleDateFormat("yyyy-MM-dd").format(end)), n.getMessage());
        // GS1's licence still runs for 100 days, so gform is unaffected by GS2's expiry.
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "gform").getType());
        // renewed: the latest licence of a scheme counts
        lic(22, "GS2", -2, 200);
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "gform2").getType());
        // With all licences deleted, GS2 no longer has any. The gapp2 lookup below then has
        // nothing to warn about.
        DeleteServiceHelper.delete("lic_grayfeature", null);
        lic(23, "GS1", -10, 5);
        // Five days left gives an unexpired warning. The four-argument form finds GS1 through its
        // app gapp even though the form is unknown.
        assertEquals(NoticeType.UNEXPIRED, gs.getExpiringGrayFeatureNotice(1L, "gform").getType());
        assertEquals(NoticeType.UNEXPIRED, gs.getExpiringGrayFeatureNotice(1L, "x", "gapp", "x").getType());
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "x", "gapp2", "x").getType());
        // This parameter silences notices while the switch stays on.
        param(3, "turn_off_gray_notice", true);
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "gform").getType());
        switchOff();
        assertEquals(NoticeType.NO_NOTICE, gs.getExpiringGrayFeatureNotice(1L, "gform").getType());
    }

    @Test
    void configAndControlFile() throws Exception {
        save("lic_grayconfig", 30L, "key", "version", "value", "2");
        assertEquals(Collections.singletonMap("version", "2"), gs.getLicenseGrayConfig());
        assertTrue(gs.isEnableGrayLicense());
        // An empty file and a file whose sign does not verify are both rejected. The assertions
        // after them show that schemes, licences and config are left as they were.
        assertFalse(gs.parseLicenseGrayControlFile("").isSuccess());
        assertFalse(gs.parseLicenseGrayControlFile("{\"schemes\":[{\"number\":\"GS9\"}],\"sign\":\"AAAA\"}").isSuccess());
        assertEquals(2, QueryServiceHelper.query("lic_grayfeaturescheme", "id", null).size());
        assertEquals(0, QueryServiceHelper.query("lic_grayfeature", "id", null).size());
        assertEquals(1, gs.getLicenseGrayConfig().size());
        switchOff();
        assertFalse(gs.isEnableGrayLicense());
    }

    @Test
    void grayLists() {
        // Labels of types cloud, app and object. The object label also names its app, gapp.
        save("lic_graylabel", 40L, "type", "cloud", "number", "FI", "name", "Finance", "label", "Trial");
        save("lic_graylabel", 41L, "type", "app", "number", "gapp", "name", "Ledger", "label", "Trial");
        save("lic_graylabel", 42L, "type", "object", "number", "gform", "appnumber", "gapp", "name", "Voucher", "label", "Trial");
        save("bos_devportal_bizapp", "gappid", "number", "gapp");
        // Two menus of gapp. Only m1 opens a gray form. m2, whose form plainform appears in no
        // label or scheme, is left out of the menu result.
        save("bos_devportal_appmenu", "m1", "bizapp", "gappid", "formid", "gform");
        save("bos_devportal_appmenu", "m2", "bizapp", "gappid", "formid", "plainform");
        assertEquals("Finance", gs.getAllGrayCloudInfo().get("FI").get("name"));
        // Unknown keys ("HR", "nope") are dropped, not mapped to empty values.
        assertEquals(Collections.singleton("FI"), gs.getGrayCloudInfoByIds(Arrays.asList("FI", "HR")).keySet());
        assertEquals("Ledger", gs.getAllGrayAppInfo().get("gapp").get("name"));
        assertEquals(Collections.singleton("gapp"), gs.getGrayAppInfoByNumbers(Arrays.asList("gapp", "nope")).keySet());
        assertEquals("Voucher", gs.getAllGrayObjectInfo().get("gapp").get("gform").get("name"));
        assertEquals(1, gs.getGrayObjectInfoByAppNumbers(Arrays.asList("gapp", "nope")).size());
        // The result is keyed by app number, then menu id, then the menu's properties, such as the
        // form number.
        Map<String, Map<String, Map<String, String>>> menus = gs.getGrayMenuIdByPublishAppNumbers(Arrays.asList("gapp", "nope"));
        assertEquals(Collections.singleton("gapp"), menus.keySet());
        assertEquals(Collections.singleton("m1"), menus.get("gapp").keySet());
        assertEquals("gform", menus.get("gapp").get("m1").get("number"));
        switchOff();
        List<String> ids = Collections.singletonList("FI");
        // With the switch off, each list query returns an empty map.
        assertTrue(gs.getAllGrayCloudInfo().isEmpty() && gs.getGrayCloudInfoByIds(ids).isEmpty() && gs.getAllGrayAppInfo().isEmpty()
                && gs.getAllGrayObjectInfo().isEmpty() && gs.getGrayMenuIdByPublishAppNumbers(Arrays.asList("gapp")).isEmpty());
    }

    @Test
    void checkByAppAndBizObjGrayFallback() {
        ILicenseService ls = ServiceFactory.getService(ILicenseService.class);
        save("bos_devportal_bizapp", "gappid", "number", "gapp");
        save("bos_formmeta", "gformmeta", "number", "gform", "bizapp", "gappid");
        // The form belongs to app gappid through its form metadata. It has no licence until a GS1
        // window covering now exists, after which the regular check grants access.
        assertFalse(ls.checkByAppAndBizObj("gappid", "gform", 1L).getHasLicense());
        lic(20, "GS1", -1, 10);
        assertTrue(ls.checkByAppAndBizObj("gappid", "gform", 1L).getHasLicense());
    }
}
