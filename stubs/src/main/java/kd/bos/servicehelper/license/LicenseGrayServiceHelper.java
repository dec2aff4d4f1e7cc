// Stand-in for the platform: call-through helper to the gray licence service that ServiceFactory gives.
package kd.bos.servicehelper.license;

import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.service.ServiceFactory;

public class LicenseGrayServiceHelper {
    public static LicenseCheckResult checkGrayLicense(String entityNum) {
        return ServiceFactory.getService(ILicenseGrayService.class).checkGrayLicense(entityNum);
    }
}
