// Stand-in for the platform: call-through helper to the licence service that ServiceFactory gives.
package kd.bos.servicehelper.license;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

public class LicenseServiceHelper {
    private static ILicenseService service() {
        return ServiceFactory.getService(ILicenseService.class);
    }

    /** The service's progress JSON as a bean; an empty progress when none is stored yet. */
    public static SyncLicenseProgressInfo getUploadRegUserProgress() {
        String json = service().getUploadRegUserProgress();
        return json == null || json.isBlank() ? new SyncLicenseProgressInfo() : JSON.parseObject(json, SyncLicenseProgressInfo.class);
    }

    public static int getTotalNumber(Long groupId) {
        return service().getTotalNumber(groupId);
    }

    /** Logs the operation for the current user at the current time. */
    public static void addLog(String opName, String desc) {
        service().addLog(new RegisterUserLog(opName, desc, TimeServiceHelper.now(), RequestContext.get().getCurrUserId()));
    }

    public static String checkAppInLicenseCtrl(String appId) {
        return service().checkAppInLicenseCtrl(appId);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return service().checkPerformGroup(groupNumber);
    }

    public static LicenseCheckResult checkUserInBOSRunTimeGroup(Long userId) {
        return service().checkUserInBOSRunTimeGroup(userId);
    }

    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return service().checkUserInGroup(userId, groupId);
    }

    public static Map<String, String> getProductInfo() {
        return service().getProductInfo();
    }

    public static String getProductVersion() {
        return service().getProductVersion();
    }
}
