/*
 * Answers gray (trial) license questions for entities, apps, clouds and menus from data held in
 * LicenseGrayCache. Most queries first check isEnableGrayLicense and return null, NO_NOTICE or an
 * empty map when it is off. checkGrayLicense finds the feature scheme that controls an entity and
 * grants use only while the licensed feature's date window contains the current time.
 * getExpiringGrayFeatureNotice turns a cached end date into either an expiry notice or a reminder.
 * The label-info methods filter cached maps by the requested keys, and the menu method joins the
 * cached object info with app menus by form id. Reading the config and parsing the control file
 * are passed on to LicenseGrayConfigHelper.
 */
package kd.bos.license.service;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.api.ILicenseGrayService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.api.bean.LicenseGrayNotice;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.pojo.gray.GrayFeature;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.LicenseGrayFeatureUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

/**
 * @description 灰度许可具体实现
 *
 */
public class LicenseGrayServiceImpl implements ILicenseGrayService {

    private static Log logger = LogFactory.getLog(LicenseGrayServiceImpl.class);

    /**
     * 判断当前正在使用实体是否授权了可以使用的灰度特性
     *
     * @param entityNum 实体编码
     * @return 如果未启用灰度许可或实体未关联灰度特性，[LicenseCheckResult] 为null，可以正常使用单据
     * 授权了该实体的灰度特性，hasLicense 为 true，正常使用单据
     * 否则返回一个带提示信息的结果拦截使用
     */
    @Override
    public LicenseCheckResult checkGrayLicense(String entityNum) {
        // This result is returned only when a feature scheme controls the entity; hasLicense is
        // set only inside the date-window check.
        LicenseCheckResult licenseCheckResult = new LicenseCheckResult();
        if (!isEnableGrayLicense()) {
            return null;
        }
        // The cache maps the entity number to the number of its controlling feature scheme; a
        // blank value means the entity is not gray-controlled.
        String featureScmNum = LicenseGrayCache.getGrayLicenseFeatureCtrl(entityNum);
        logger.debug("LicenseGrayServiceImpl.checkGrayLicense : entityNum={},featureScmNum={}", entityNum, featureScmNum);
        if (StringUtils.isBlank(featureScmNum)) {
            // 控制名称为空值时,实体不受控
            return null;
        }

        GrayFeature hasLicGrayFeatureinfo = LicenseGrayCache.getHasLicGrayFeatureinfo(featureScmNum);
        if (null != hasLicGrayFeatureinfo) {
            Date now = new Date();
            Date beginDate = hasLicGrayFeatureinfo.getBeginDate();
            Date endDate = hasLicGrayFeatureinfo.getEndDate();
            // Both comparisons are strict. With begin at T0 and end at T1, use is granted only
            // when T0 < now < T1, so a check at exactly T1 or exactly T0 counts as unlicensed.
            if (endDate.after(now) && beginDate.before(now)) {
                licenseCheckResult.setHasLicense(true);
            }
        }
        // The message names the scheme by its display name. It falls back to the scheme number
        // when the scheme is not found or its name is empty, so scheme "F1" with no name yields a
        // message naming "F1".
        if (!licenseCheckResult.getHasLicense()) {
            String featureName = "";
            GrayFeatureScheme grayFeatureInfo = LicenseGrayFeatureUtil.getGrayFeatureInfo(featureScmNum);
            if (null != grayFeatureInfo) {
                featureName = grayFeatureInfo.getName();
            }
            if(StringUtils.isEmpty(featureName)){
                featureName = featureScmNum;
            }
            licenseCheckResult.setMsg(String.format(
                    ResManager.loadKDString("没有“%1$s”灰度特性许可。", "LicenseGrayServiceImpl_0",
                            "bos-mservice-license"), featureName));
        }

        logger.debug("LicenseGrayServiceImpl.checkGrayLicense : entityNum={},featureScmNum={},hasLicense={} ", entityNum, featureScmNum, licenseCheckResult.getHasLicense());
        return licenseCheckResult;
    }

    /**
     * 获取单据即将过期的灰度特性提醒信息,应用和云均以单据编码传入
     */
    @Override
    public LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber) {
        // This overload passes the object number as the app number and the cloud number too, so
        // the cache lookup uses one key for all three levels.
        return getExpiringGrayFeatureNotice(userId, bizObjNumber, bizObjNumber, bizObjNumber);
    }

    /**
     * 获取单据即将过期的灰度特性提醒信息
     */
    @Override
    public LicenseGrayNotice getExpiringGrayFeatureNotice(Long userId, String bizObjNumber, String appNumber, String cloud) {
        // Three checks return this value before any date lookup: gray licensing is off, notices
        // are turned off, or the cache reports nothing expiring soon.
        final LicenseGrayNotice NO_NOTICE = new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NO_NOTICE, null, null, null);
        if (!isEnableGrayLicense()) {
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : isEnableGrayLicense=false");
            return NO_NOTICE;
        }
        boolean enableTurnOffGrayNotice = LicenseServiceUtil.isEnableTurnOffGrayNotice();
        if (enableTurnOffGrayNotice) {
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : enableTurnOffGrayNotice is true . NO_NOTICE");
            return NO_NOTICE;
        }
        boolean grayLicExpiringSoon = LicenseGrayCache.isGrayLicExpiringSoon();
        if (!grayLicExpiringSoon) {
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : grayLicExpiringSoon:false");
            return NO_NOTICE;
        }
        // 根据条件返回一个合适的日期
        Date expiringGrayFeatureEndDate = LicenseGrayCache.getExpiringGrayEndDate(userId, bizObjNumber,appNumber,cloud);
        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        if (null == expiringGrayFeatureEndDate) {
            // 如果返回的是null的，就是不用提醒了
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : date is null . NO_NOTICE");
            return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.NO_NOTICE, null, null, null);
        }

        // Only when now is strictly after the end date is the result EXPIRED; otherwise it is
        // UNEXPIRED. Both messages embed the end date formatted as yyyy-MM-dd, and each comes with
        // its own title text.
        if (new Date().after(expiringGrayFeatureEndDate)) {
            // 已经试用过期
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : now after date . EXPIRED");
            return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.EXPIRED, expiringGrayFeatureEndDate,
                    String.format(ResManager.loadKDString("该功能为灰度试用功能，试用截止日期为%1$s。目前已结束试用，请联系管理员订购并使用。",
                            "LicenseGrayServiceImpl_1",
                            "bos-mservice-license"), sdf.format(expiringGrayFeatureEndDate)), ResManager.loadKDString(
                            "灰度许可已到期",
                            "LicenseGrayServiceImpl_4",
                            "bos-mservice-license"));
        } else {
            // 未到期，需要提醒
            logger.debug("LicenseGrayServiceImpl.getExpiringGrayFeatureNotice : now before date . UNEXPIRED");
            return new LicenseGrayNotice(LicenseGrayNotice.NoticeType.UNEXPIRED, expiringGrayFeatureEndDate,
                    String.format(ResManager.loadKDString("该功能为灰度试用功能，试用截止日期为%1$s。到期后，该功能需要购买才能使用，请联系管理员订购并使用。",
                            "LicenseGrayServiceImpl_2",
                            "bos-mservice-license"), sdf.format(expiringGrayFeatureEndDate)), ResManager.loadKDString(
                            "灰度许可到期提醒",
                            "LicenseGrayServiceImpl_3",
                            "bos-mservice-license"));
        }
    }

    @Override
    public Map<String, String> getLicenseGrayConfig() throws Exception {
        // Any exception from the helper is passed on to the caller unchanged.
        return LicenseGrayConfigHelper.getLicenseGrayConfigImpl();
    }

    @Override
    public Map<String, Map<String, String>> getAllGrayCloudInfo() {
        // When gray licensing is off, an empty immutable map is returned without touching the
        // cache.
        if(!isEnableGrayLicense()){
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> res = LicenseGrayCache.getAllGrayCloudLabelInfo();
        logger.debug("LicenseGrayServiceImpl.getAllGrayCloudInfo res={}", res);
        return res;
    }

    @Override
    public Map<String, Map<String, String>> getGrayCloudInfoByIds(List<String> cloudIds) {
        // An empty or null id list returns an empty map. The getAllGrayCloudInfo call below checks
        // enablement again.
        if (CollectionUtils.isEmpty(cloudIds) || !isEnableGrayLicense()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> grayCloudInfoMap = getAllGrayCloudInfo();
        if (grayCloudInfoMap.size() <= 0) {
            return Collections.emptyMap();
        }
        // Ids with no cached info are left out. For ids [c1, c2] where only c1 is cached, the
        // result is {c1: info}.
        Map<String, Map<String, String>> res = new HashMap<>(16);
        for (String cloudId : cloudIds) {
            Map<String, String> cloudInfo = grayCloudInfoMap.get(cloudId);
            if (cloudInfo != null) {
                res.put(cloudId, cloudInfo);
            }
        }
        logger.debug("LicenseGrayServiceImpl.getGrayCloudInfoByIds cloudIds={},res={}", cloudIds, res);
        return res;
    }

    @Override
    public Map<String, Map<String, String>> getAllGrayAppInfo() {
        if(!isEnableGrayLicense()){
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> res = LicenseGrayCache.getAllGrayAppLabelInfo();
        logger.debug("LicenseGrayServiceImpl.getAllGrayAppInfo res={}", res);
        return res;
    }

    @Override
    public Map<String, Map<String, String>> getGrayAppInfoByNumbers(List<String> appNumbers) {
        // This follows the cloud lookup, keyed by app number instead of cloud id.
        if (CollectionUtils.isEmpty(appNumbers) || !isEnableGrayLicense()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> grayAppInfoMap = getAllGrayAppInfo();
        if (grayAppInfoMap.size() <= 0) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> res = new HashMap<>(16);
        for (String appNumber : appNumbers) {
            Map<String, String> appInfo = grayAppInfoMap.get(appNumber);
            if (appInfo != null) {
                res.put(appNumber,appInfo);
            }
        }
        logger.debug("LicenseGrayServiceImpl.getGrayAppInfoByNumbers appNumbers={},res={}", appNumbers, res);
        return res;
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> getAllGrayObjectInfo() {
        if(!isEnableGrayLicense()){
            return Collections.emptyMap();
        }
        Map<String, Map<String, Map<String, String>>> appNumber2ObjectNumber2Info = LicenseGrayCache.getAllGrayObjectLabelInfo();
        logger.debug("LicenseGrayServiceImpl.getGrayFeatScheObj appNumber2ObjectNumber2Info={}", appNumber2ObjectNumber2Info);
        return appNumber2ObjectNumber2Info;
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> getGrayObjectInfoByAppNumbers(List<String> appNumbers) {
        // Returns an empty map for an empty or null app list, or when gray licensing is off.
        if (CollectionUtils.isEmpty(appNumbers) || !isEnableGrayLicense()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Map<String, String>>> appNum2ObjectNumber2Info = getAllGrayObjectInfo();
        if (appNum2ObjectNumber2Info.size() <= 0) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Map<String, String>>> res = new HashMap<>(16);
        for (String appNumber : appNumbers) {
            Map<String, Map<String, String>> objectNumber2Info = appNum2ObjectNumber2Info.get(appNumber);
            // Apps whose object map is missing or empty are left out of the result, as well as
            // unknown ones.
            if (objectNumber2Info != null && objectNumber2Info.size() > 0) {
                res.put(appNumber,objectNumber2Info);
            }
        }
        logger.debug("LicenseGrayServiceImpl.getGrayObjectInfoByAppNumbers appNumbers={},res={}", appNumbers, res);
        return res;
    }

    @Override
    public Map<String, Map<String, Map<String, String>>> getGrayMenuIdByPublishAppNumbers(List<String> appNumbers) {
        if (CollectionUtils.isEmpty(appNumbers) || !isEnableGrayLicense()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Map<String, String>>> appNum2ObjectNumber2Info = getAllGrayObjectInfo();
        if (appNum2ObjectNumber2Info.size() <= 0) {
            return Collections.emptyMap();
        }
        // Merges the per-app object maps into one map keyed by object number. If two apps hold the
        // same object number, whichever is iterated later overwrites the earlier one.
        Map<String, Map<String, String>> objectNumber2Info  = new HashMap<>();
        for(Map.Entry<String, Map<String, Map<String, String>>> appNum2ObjectNumber2InfoEntry : appNum2ObjectNumber2Info.entrySet()){
            objectNumber2Info.putAll(appNum2ObjectNumber2InfoEntry.getValue());
        }

        Map<String, Map<String, Map<String, String>>> res = new HashMap<>(16);
        // Each requested app's menus are matched to gray objects by the menu's form id, and the
        // result is keyed by menu id. For example, app A with menu m1 on form obj1, where obj1 has
        // info, gives {A: {m1: info}}.
        Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
        for(String appNumber : appNumbers) {
            List<AppMenuInfo> appMenuInfos = allAppMenus.get(appNumber);
            // Unknown app numbers have no menus and are left out.
            if (appMenuInfos == null) {
                continue;
            }
            for (AppMenuInfo appMenuInfo : appMenuInfos) {
                String objectNumber = appMenuInfo.getFormId();
                if (StringUtils.isBlank(objectNumber)) {
                    continue;
                }
                Map<String, String> info = objectNumber2Info.get(objectNumber);
                if (info == null || info.size() == 0) {
                    continue;
                }
                // The app key is created only on its first matching menu, so apps with no gray
                // menus get no entry.
                Map<String, Map<String, String>> menuId2Info =  res.computeIfAbsent(appNumber, k -> new HashMap<>());
                menuId2Info.put(appMenuInfo.getId(), info);
            }
        }
        logger.debug("LicenseGrayServiceImpl.getGrayMenuIdByPublishAppNumbers appNumbers={},res={}", appNumbers, res);
        return res;
    }

    @Override
    public boolean isEnableGrayLicense() {
        return LicenseServiceUtil.isEnableGrayLicense();
    }

    @Override
    public LicenseConfigParseResult parseLicenseGrayControlFile(String file) {
        // The full file argument is written to the info log before parsing.
        logger.info("LicenseGrayServiceImpl#parseLicenseGrayControlFile:file={}", file);
        return LicenseGrayConfigHelper.parseLicenseGrayControlFile(file);
    }

}
