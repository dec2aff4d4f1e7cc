package kd.bos.license;

import static kd.bos.license.TestRows.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The licence checks of the service: user 2 holds 5, 6, 9, 10, 13, 20, 40; user 4 (type 3) holds 5, 39; user 3 nothing. */
class LicenseCheckTest {
    private static final long DAY = 24L * 3600 * 1000;
    private static final String IGNORED_APP = "/TSOQUVPJGHJ";
    private static final String OFFLINE_APP = "/DNEA3QW/ATD";
    private static final Logger APP_LOG = Logger.getLogger("kd.bos.servicehelper.log.LogServiceHelper");
    private static final String MOD1 = "没有“Finance”中“Mod1”模块许可，请联系管理员。";
    private static final String CFG_MISSING = "“开发服务运行时-融合版”中未配置该应用表单，或没有“开发服务运行时-独立版”许可，请联系管理员。";
    private static final String CFG_OFF = "许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中是否有该二开表单，或当前用户是否已添加到“开发服务运行时-独立版”中。";
    private final ILicenseService ls = ServiceFactory.getService(ILicenseService.class);

    @BeforeEach
    void setUp() {
        for (String e : new String[]{"lic_license", "lic_group", "lic_isvprod", "lic_userlicensegroup", "lic_appgroup", "lic_licensegroupctrl",
                "lic_module", "lic_stddevcfg", "lic_licchecklog", "bos_formmeta", "bos_metasign", "bos_devportal_bizapp",
                "bos_publicparameter", "bos_appparameter", "bos_user"}) {
            DeleteServiceHelper.delete(e, null);
        }
        ls.reLoadLicenseCache();
        ThreadCache.clear();
        RequestContext.get().setCurrUserId(1L);
        System.clearProperty("isv_info_1");
        Object[][] groups = {{5L, "G5", "Finance"}, {6L, "G6", "Zero"}, {7L, "G7", "Portal"}, {8L, "G8", "Unlimited"}, {9L, "G9", "Future"},
                {10L, "G10", "Expired"}, {11L, "G11", "Unbought"}, {13L, "CP_DEV", "DevRuntime"}, {20L, "PRO_FSS", "FSS"}, {39L, "G39", "AllUser"}, {40L, "G40", "Pro"},
                {252L, "CP_DEVB", "Fused"}};
        for (Object[] g : groups) {
            save("lic_group", g[0], "number", g[1], "type", g[0].equals(7L) ? "2" : "1", "name", g[2]);
        }
        license("7.0");
        long id = 1;
        for (long g : new long[]{5, 6, 9, 10, 13, 20, 40}) {
            save("lic_userlicensegroup", id++, "user", 2L, "group", g, "status", "1");
        }
        save("lic_userlicensegroup", id++, "user", 4L, "group", 5L, "status", "1");
        save("lic_userlicensegroup", id, "user", 4L, "group", 39L, "status", "1");
        save("bos_user", 4L, "number", "u4", "usertype", "1,3");
        for (int i = 1; i <= 3; i++) {
            save("lic_module", (long) i, "number", "M" + i, "name", "Mod" + i);
        }
        save("lic_isvprod", "PX", "number", "PX", "isv", "isvx");
        save("lic_license", 2L, "industry", "ISV", "prodid", "PX", "activedate", days(-10), "expdate", days(30));
        save("bos_devportal_bizapp", "appA", "number", "appa", "name", "AppA", "isv", "kingdee", "homenum", "appa_home");
        save("bos_devportal_bizapp", "appB", "number", "appb", "name", "AppB", "isv", "partner", "homenum", "appb_home");
        save("bos_devportal_bizapp", "appC", "number", "appc", "name", "AppC", "isv", "kingdee", "homenum", "appc_home", "isalluserapp", true);
        save("bos_devportal_bizapp", IGNORED_APP, "number", "appi", "name", "AppI", "isv", "kingdee", "homenum", "appi_home");
        String[] ctrlApps = {"appA", "appC", IGNORED_APP};
        for (int i = 0; i < ctrlApps.length; i++) {
            save("lic_appgroup", i + 1L, "bizapp", ctrlApps[i], "licgroup", 5L);
        }
        for (String f : new String[]{"f_free", "f_ctrl", "f_mod2", "f_mod3", "f_latest"}) {
            form(f, "kingdee", "appA");
        }
        for (String f : new String[]{"c_form", "c_off", "c_none"}) {
            form(f, "", "appA");
        }
        form("b_form", "", "appB");
        form("i_form", "isvx", "appA");
        Object[][] ctrl = {{"f_ctrl", "M1", "0"}, {"f_mod2", "M2", "0"}, {"f_mod3", "M3", "0"}, {"f_latest", "M1", "1"}};
        for (int i = 0; i < ctrl.length; i++) {
            save("lic_licensegroupctrl", i + 1L, "group", 5L, "bizapp", "appA", "bizobject", ctrl[i][0], "module", ctrl[i][1], "latestversion", ctrl[i][2]);
        }
        save("lic_stddevcfg", 1L, "bizobject", "c_form", "status", "true");
        save("lic_stddevcfg", 2L, "bizobject", "c_off", "status", "false");
    }

    private static Date days(long n) {
        return new Date(System.currentTimeMillis() + n * DAY);
    }


    private static void form(String number, String isv, String app, Object... kv) {
        List<Object> all = new ArrayList<>(List.of("number", number, "isv", isv, "bizapp", app, "modeltype", "bill"));
        all.addAll(List.of(kv));
        save("bos_formmeta", number, all.toArray());
    }

    /** (Re)writes the standard licence 1 of the version: its groups {group, total, begin, end} and modules M1 (valid), M3 (expired). */
    private static void license(String version) {
        DeleteServiceHelper.delete("lic_license", new QFilter("id", "=", 1L).toArray());
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("lic_license");
        l.set("id", 1L);
        Object[] kv = {"industry", "Standard", "softwarename", "kingdee cloud", "productversion", version, "activedate", days(-10), "expdate", days(30)};
        for (int i = 0; i < kv.length; i += 2) {
            l.set((String) kv[i], kv[i + 1]);
        }
        DynamicObjectCollection c = l.getDynamicObjectCollection("lic_licensedetail");
        long[][] details = {{5, 10, -10, 30}, {6, 0, -10, 30}, {7, 10, -10, 30}, {8, 999999, -10, 30}, {9, 10, 5, 30}, {10, 10, -30, -1},
                {13, 10, -10, 30}, {20, 10, -10, 30}, {39, 10, -10, 30}, {40, 10, -10, 30}, {252, 5, -10, 30}};
        for (long[] d : details) {
            DynamicObject row = new DynamicObject(c.getDynamicObjectType());
            row.set("group", d[0]);
            row.set("totalcount", (int) d[1]);
            row.set("begindate", days(d[2]));
            row.set("enddate", days(d[3]));
            c.add(row);
        }
        DynamicObjectCollection m = l.getDynamicObjectCollection("lic_licensemodule");
        for (Object[] d : new Object[][]{{"M1", -10, 30}, {"M3", -30, -1}}) {
            DynamicObject row = new DynamicObject(m.getDynamicObjectType());
            row.set("module", d[0]);
            row.set("begindate", days((int) d[1]));
            row.set("enddate", days((int) d[2]));
            m.add(row);
        }
        SaveServiceHelper.save(new DynamicObject[]{l});
    }

    private static String no(String group) {
        return "没有“" + group + "”许可，请联系管理员。";
    }

    @Test
    void userInGroup() {
        assertTrue(ls.checkUserInGroup(2L, 5L).getHasLicense());
        LicenseCheckResult notHeld = ls.checkUserInGroup(3L, 5L);
        assertFalse(notHeld.getHasLicense());
        assertEquals(no("Finance"), notHeld.getMsg());
        assertTrue(ls.checkUserInGroup(3L, 7L).getHasLicense(), "type 2 groups need no assignment");
        assertTrue(ls.checkUserInGroup(3L, 8L, "appA", "f_ctrl", false).getHasLicense(), "999999 is unlimited");
        for (long g : new long[]{9, 10, 6}) {
            assertFalse(ls.checkUserInGroup(2L, g).getHasLicense(), "not yet effective, expired, total 0: " + g);
            assertFalse(ls.checkUserInGroup(2L, g, "appA", "f_ctrl", true).getHasLicense());
        }
        assertTrue(ls.checkUserInGroup(2L, 5L, "appA", "f_ctrl", true).getHasLicense());
        assertEquals(no("Unbought"), ls.checkUserInGroup(2L, 11L, "appA", "f_ctrl", true).getMsg());
        assertEquals("用户ID为空。", ls.checkUserInGroup(null, 5L).getMsg());
        assertFalse(ls.checkUserInGroup(null, 5L, "appA", "f_ctrl", false).getHasLicense());
        license("1.0");
        assertTrue(ls.checkUserInGroup(null, 99L).getHasLicense(), "1.0: a group outside lic_group passes");
        assertTrue(ls.checkUserInGroup(null, 99L, "appA", "f_ctrl", false).getHasLicense());
        assertFalse(ls.checkUserInGroup(null, 5L).getHasLicense());
    }

    @Test
    void byAppAndBizObj() {
        List<String> appLog = new ArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                appLog.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        APP_LOG.addHandler(h);
        try {
            LicenseCheckResult free = ls.checkByAppAndBizObj("appA", "f_free", 3L);
            assertTrue(free.getHasLicense());
            assertEquals("该应用没有分组,验证通过", free.getMsg());
            assertTrue(ls.checkByAppAndBizObj("appX", "f_ctrl", 2L).getHasLicense(), "retried under the form's app");
            LicenseCheckResult held = ls.checkByAppAndBizObj("appA", "f_ctrl", 2L);
            assertTrue(held.getHasLicense());
            assertEquals(Set.of(5L), held.getGroupIDs());
            LicenseCheckResult denied = ls.checkByAppAndBizObj("appA", "f_ctrl", 3L);
            assertFalse(denied.getHasLicense());
            assertEquals(MOD1, denied.getMsg());
            assertEquals("没有“Finance”中“Mod2”模块许可，请联系管理员。", ls.checkByAppAndBizObj("appA", "f_mod2", 2L).getMsg());
            assertFalse(ls.checkByAppAndBizObj("appA", "f_mod3", 2L).getHasLicense());
            String logged = String.join("\n", appLog);
            assertTrue(logged.contains(no("Finance")), logged);
            assertTrue(logged.contains("没有“Mod2”模块许可，请联系管理员。"), logged);
            assertTrue(logged.contains("“Mod3”模块许可不在有效期，请联系管理员。"), logged);
        } finally {
            APP_LOG.removeHandler(h);
        }
        license("3.0");
        assertTrue(ls.checkByAppAndBizObj("appA", "f_mod2", 2L).getHasLicense(), "below the control version the group suffices");
        assertEquals(MOD1, ls.checkByAppAndBizObj("appA", "f_latest", 2L).getMsg());
    }

    @Test
    void licenseRightOfEntity() {
        save("bos_metasign", "f_ctrl", "number", "f_ctrl", "sign", "bad");
        assertTrue(ls.checkLicenseRight(2L, "appA", "f_ctrl").getHasLicense(), "the signature only logs");
        assertEquals(MOD1, ls.checkLicenseRight(3L, "appA", "f_ctrl").getMsg());
        // custom forms from 4.0 on: the fused edition (app groups, CP_DEVB, form configuration), else group 13
        assertTrue(ls.checkLicenseRight(4L, "appA", "c_form").getHasLicense());
        assertEquals(CFG_OFF, ls.checkLicenseRight(4L, "appA", "c_off").getMsg());
        assertEquals(CFG_MISSING, ls.checkLicenseRight(4L, "appA", "c_none").getMsg());
        assertTrue(ls.checkLicenseRight(2L, "appA", "c_none").getHasLicense());
        assertEquals(no("DevRuntime"), ls.checkLicenseRight(3L, "appA", "c_form").getMsg());
        assertTrue(ls.checkLicenseRight(4L, IGNORED_APP, "c_none").getHasLicense(), "an ignored app passes users of type 3");
        assertEquals(no("DevRuntime"), ls.checkLicenseRight(3L, IGNORED_APP, "c_none").getMsg());
        assertTrue(ls.checkLicenseRight(3L, "appA", "appa_home").getHasLicense(), "the app's home page");
        form("n_form", "", "appA", "isnocode", true);
        assertTrue(ls.checkLicenseRight(3L, "appA", "n_form").getHasLicense(), "a no-code bill");
        // an ISV product's form: the app's groups first
        assertEquals(no("Finance"), ls.checkLicenseRight(3L, "appA", "i_form").getMsg());
        assertTrue(ls.checkLicenseRight(2L, "appA", "i_form").getHasLicense());
        // an offline app passes without any group only below version 6.0, compared as numbers
        save("bos_devportal_bizapp", OFFLINE_APP, "number", "appo", "name", "AppO", "isv", "kingdee", "homenum", "appo_home");
        license("5.0");
        assertTrue(ls.checkLicenseRight(3L, OFFLINE_APP, "c_form").getHasLicense());
        license("10.0");
        assertEquals(no("DevRuntime"), ls.checkLicenseRight(3L, OFFLINE_APP, "c_form").getMsg());
        license("1.0");
        assertTrue(ls.checkLicenseRight(2L, "appB", "b_form").getHasLicense());
        assertEquals("没有开发服务云分组许可，请联系管理员。", ls.checkLicenseRight(3L, "appB", "b_form").getMsg());
        license("3.0");
        assertTrue(ls.checkLicenseRight(2L, "appA", "c_none").getHasLicense(), "app group 5, then 40");
        assertEquals(no("DevRuntime"), ls.checkLicenseRight(4L, "appA", "c_none").getMsg());
        assertTrue(ls.checkLicenseRight(4L, "appC", "c_none").getHasLicense(), "an all-user app takes group 39");
        assertTrue(ls.checkLicenseRight(2L, "appB", "b_form").getHasLicense());
        save("bos_publicparameter", 1L, "key", "enablemultiorg", "value", "true");
        assertEquals(4, ls.getModeType());
        assertEquals(CFG_MISSING, ls.checkLicenseRight(4L, "appA", "c_none").getMsg(), "mode 4 takes the fused edition");
    }

    private static FormShowParameter page(String formId, String pageId, String parentPageId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPageId(pageId);
        p.setParentPageId(parentPageId);
        return p;
    }

    private Map<String, Object> open(FormShowParameter p) {
        Map<String, Object> ret = new HashMap<>();
        ls.checkLicenseRight(p, ret);
        return ret;
    }

    @Test
    void licenseRightOfFormShow() {
        SessionManager.getCurrent().register(page("home_page", "p_home", null));
        SessionManager.getCurrent().register(page("ide_formdesigner", "p_designer", null));
        form("f_card", "", "appA", "inheritpath", "/a/910EZ6ZX680");
        form("f_base", "kingdee", "appA", "modeltype", "base");
        form("wf_msg_center", "kingdee", "appA");
        FormShowParameter white = page("wf_msg_center", "p1", null);
        white.setCustomParam("isIgnoreLicense", "true");
        for (FormShowParameter p : new FormShowParameter[]{page("bos_listf7", "p1", null), page("f_card", "p1", "p_home"),
                page("f_base", "p1", null), white, page("f_ctrl", "p1", "p_designer")}) {
            assertTrue(open(p).isEmpty(), p.getFormId());
        }
        FormShowParameter ctrl = page("f_ctrl", "p1", null);
        ctrl.setCheckRightAppId("appA");
        Map<String, Object> ret = open(ctrl);
        assertEquals(Boolean.TRUE, ret.get("cancel"));
        assertEquals(ErrorPageCode.ERROR_403, ret.get("errorCode"));
        assertEquals(MOD1, ret.get("cancelMessage"));
        assertFalse(ret.containsKey("cancelFormShowParameter"));
        save("bos_publicparameter", 1L, "key", "showlicchecklogform", "value", "true");
        ThreadCache.clear();
        ret = open(ctrl);
        assertTrue(((String) ret.get("cancelFormShowParameter")).contains("lic_licchecknotice"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("lic_licchecklog", "id", null);
        assertEquals(1, logs.length);
        assertEquals(MOD1, logs[0].getString("cancelmessage"));
        assertEquals("f_ctrl", logs[0].getString("bizobject_id"));
        List<String> messages = new ArrayList<>();
        logs[0].getDynamicObjectCollection("entryentity").forEach(e -> messages.add(e.getString("message")));
        assertTrue(messages.contains("用户需要分配“Finance”许可分组。"), messages.toString());
    }

    @Test
    void groupsByNumber() {
        assertTrue(ls.checkPerformGroup("G5").getHasLicense());
        assertEquals("请购买NOPE许可分组", ls.checkPerformGroup("NOPE").getMsg());
        assertFalse(ls.checkGroup("G9").getHasLicense());
        assertTrue(ls.checkMutiOrgQuery("appA", "f_ctrl", 3L).getHasLicense());
        assertTrue(ls.checkUserInBOSRunTimeGroup(2L).getHasLicense());
        assertFalse(ls.checkUserInBOSRunTimeGroup(3L).getHasLicense());
        DeleteServiceHelper.delete("lic_license", null);
        assertEquals(no("Finance"), ls.checkPerformGroup("G5").getMsg());
        assertFalse(ls.checkMutiOrgQuery("appA", "f_ctrl", 2L).getHasLicense());
        assertFalse(ls.checkUserInGroup(2L, 5L).getHasLicense());
        assertEquals("没有开发服务云分组许可，请联系管理员。", ls.checkUserInBOSRunTimeGroup(2L).getMsg());
        assertFalse(ls.checkByAppAndBizObj("appA", "f_ctrl", 2L).getHasLicense());
        assertTrue(ls.checkByAppAndBizObj("appA", "f_free", 2L).getHasLicense(), "a form that no group controls");
    }

    @Test
    void appsModulesAndIsv() {
        assertEquals("", ls.checkAppInLicenseCtrl("appB"));
        assertEquals(Set.of("M1", "M3"), ls.getLicenseModules());
        assertTrue(ls.checkLicenseModules("M1").getHasLicense());
        assertEquals("无AppB应用模块许可，请联系管理员。", ls.checkLicenseModules("appB").getMsg());
        assertEquals("无nope应用模块许可，请联系管理员。", ls.checkLicenseModules("nope").getMsg());
        assertTrue(ls.isIsv("i_form"));
        assertFalse(ls.isIsv("f_ctrl"));
        assertFalse(ls.isIsv(""));
        form("y_form", "isvy", "appA");
        assertFalse(ls.isIsv("y_form"));
        System.setProperty("isv_info_1", "[\"isvy\"]");
        try {
            assertEquals("经检验ISV产品信息被从数据库中修改，请联系管理员。", assertThrows(KDBizException.class, () -> ls.isIsv("y_form")).getMessage());
        } finally {
            System.clearProperty("isv_info_1");
        }
    }

    @Test
    void groupsOfCardsAndMenus() {
        assertEquals(0L, ls.getGroupByHomeCard("card"));
        assertEquals(0L, ls.getGroupByAppCard("card"));
        assertEquals(0L, ls.getGroupByMenu("menu"));
    }
}
