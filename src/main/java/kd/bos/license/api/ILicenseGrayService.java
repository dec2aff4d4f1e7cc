/*
 * Declares the grey-licence contract: checkGrayLicense judges one entity number and returns a
 * LicenseCheckResult, the notice methods return a LicenseGrayNotice for a user and business
 * object, and the info methods return nested string maps for everything or filtered by the given
 * ids or numbers.
 */
package kd.bos.license.api;

import java.util.List;
import java.util.Map;

import kd.bos.license.api.bean.LicenseGrayNotice;

public interface ILicenseGrayService {

    LicenseCheckResult checkGrayLicense(String entityNum);

    LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber);

    LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber, String appNumber, String cloud);

    /**
     * Declares a checked Exception, so callers must catch or pass it on.
     */
    Map<String, String> getLicenseGrayConfig() throws Exception;

    Map<String, Map<String, String>> getAllGrayCloudInfo();

    Map<String, Map<String, String>> getGrayCloudInfoByIds(List<String> cloudIds);

    Map<String, Map<String, String>> getAllGrayAppInfo();

    Map<String, Map<String, String>> getGrayAppInfoByNumbers(List<String> appNumbers);

    Map<String, Map<String, Map<String, String>>> getAllGrayObjectInfo();

    Map<String, Map<String, Map<String, String>>> getGrayObjectInfoByAppNumbers(List<String> appNumbers);

    Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers);

    boolean isEnableGrayLicense();

    LicenseConfigParseResult parseLicenseGrayControlFile(String file);
}
