/*
 * Declares the licence service contract: user and group licence checks that return
 * LicenseCheckResult, adding and removing users in licence groups, product and purchase queries,
 * logging, and the cloud upload of registered users. UpdateLicGroupUser reaches it through
 * ServiceFactory and, for one upload, calls getCloudUserInfo, updateUploadRegUserProgress,
 * setUploadRegUserMsg and addLicSyncLog in that order.
 */
package kd.bos.license.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.license.bean.LicenseSyncLog;

public interface ILicenseService {

    Boolean isUserActived(Long userID);

    LicenseCheckResult checkUserInGroup(Long userID, Long groupID);

    /**
     * The wider overload also takes the business app, the entity type and whether to write a check
     * log; the two-argument form takes only user and group.
     */
    LicenseCheckResult checkUserInGroup(Long userID, Long groupID, String bizAppId, String entityTypeId, boolean writeCheckLog);

    String getProductVersion();

    Long getGroupByHomeCard(String cardID);

    Long getGroupByAppCard(String cardID);

    Long getGroupByMenu(String menuID);

    LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID);

    void addLog(RegisterUserLog regUserLog);

    /**
     * Receives the LicenseSyncLog that UpdateLicGroupUser builds with one detail entry per upload.
     */
    void addLicSyncLog(LicenseSyncLog log);

    LicenseCheckResult checkPerformGroup(String groupNumber);

    LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID);

    Map<String, String> getProductInfo();

    List<Map<String, String>> getProductInfos();

    boolean isCosmic();

    LicenseCheckResult checkGroup(String groupNumber);

    LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID);

    boolean checkEntityMaxData(String entityId);

    void deleteUserLic(Set<Long> userIDs);

    void disposeDisableUserLic(Set<Long> userIDs);

    void addUsers2LicGroupDif(Set<Long> userIDs);

    List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds);

    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds);

    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID);

    /**
     * The four addUserListByGroupId overloads add first a legal person id and then an int
     * licenseFrom; each returns a list of user ids.
     */
    List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom);

    /**
     * Supplies the users that UpdateLicGroupUser uploads; an empty list makes that upload succeed
     * without a request.
     */
    List<CloudUserInfo> getCloudUserInfo();

    List<CloudUserInfo> getCloudUserInfo(String prodInstCode);

    Map<String, Object> syncUserGroup();

    Map<String, Object> syncUserGroup(boolean isTest);

    Map<String, Object> syncUserGroup(Set<Long> userIds);

    Map<String, Object> getActiveCode(String phone);

    boolean verifyCloudCode(String phone, String vcode);

    Map<String, Object> validateLicDate();

    String getUploadRegUserProgress();

    /**
     * The seven arguments follow the first seven of the SyncLicenseProgressInfo constructor;
     * UpdateLicGroupUser starts with (true, 0, total, false, false, true, false) and ends with
     * (false, total or 0, total, success, false, false, false).
     */
    void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess, boolean isDownloadSuccess, boolean inUpdate, boolean inDownload);

    /**
     * Takes the download message first and the update message second; the registered-user upload
     * passes null for the first.
     */
    void setUploadRegUserMsg(String downloadMsg, String updateMsg);

    void reLoadLicenseCache();

    Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjMap);

    Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjMap);

    boolean removeUserLicGroupById(Long userId, Set<Long> groupId);

    boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum);

    boolean clearUserLicGroup(Long userId);

    void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup);

    boolean isTemporaryLicense();

    int getTotalNumber(Object groupId);

    int getTotalNumberNoUpdateCache(Object groupId);

    String checkAppInLicenseCtrl(String appId);

    LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId);

    void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret);

    int getModeType();

    String sign(String data, String privateKey);

    boolean verify(String data, String publicKey, String sign);

    String getPubTenantType();

    Map<Long, String> getHasBoughtLicGroup();

    Set<String> getHasBoughtBizApp();

    Set<String> getAvailableApps();

    int getRemainNumber(Object groupId);

    String getLicenseType();

    Set<String> getLicenseModules();

    LicenseCheckResult checkLicenseModules(String bizAppId);

    void addAssignLog(LicenseAssignLog licenseAssignLog);

    void addAssignLogs(List<LicenseAssignLog> licenseAssignLogs);

    String encrypt(String plaintext);

    String decrypt(String ciphertext);

    Date getExpireDateByGroup(Long groupId);

    List<Map<String, Object>> getLicenseExpireNotice();

    boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount);

    Map<String, Date> getGroupTimeRange(Long groupId);

    void addUserAllUserLicGroup(List<Long> userIds);

    boolean isSingleOrgManageMode();

    /**
     * Both bulk methods take sets of user and group ids plus a legal person id and answer with
     * LicenseError entries, each an id with a message.
     */
    List<LicenseError> addUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID);

    List<LicenseError> deleteUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID);

    Map<Long, Integer> getUsedQuantityByGroups(List<Long> groupIds);

    Object getLicenseConfig();

    List<Map<String, String>> getProdInfosByGroup(String groupNumber);

    boolean isIsv(String entityTypeId);

    Map<Long, LicenseGroupInfo> getSubscribedGroupInfo(List<Long> groupIds);
}
