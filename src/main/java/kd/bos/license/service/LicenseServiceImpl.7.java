package kd.bos.license.service;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.NextCloud;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;

public class LicenseServiceImpl implements ILicenseService {

    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

    private String UPLOAD_REG_USER = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license");


    @Override
    public Map<String, Object> syncUserGroup(Set<Long> userIds) {
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    private void addCloudUserInfos(List<CloudUserInfo> cloudUserInfos, Map<Long, Map<String, Object>> user2Group, Set<String> prodInstCodes) {
        Map<String, Map<String, ProductGroup>> userLicGroup = null;
        for (Map.Entry<Long, Map<String, Object>> entry : user2Group.entrySet()) {
            Map<String, Object> value = entry.getValue();
            String userId = entry.getKey().toString();
            String groupStr = value.get("group").toString();
            // Every user gets exactly one group, keyed by its group string and marked valid.
            ProductGroup pgoup = new ProductGroup(groupStr);
            //标记为有效
            pgoup.setValid(true);
            Map<String, ProductGroup> productGroupMap = new HashMap<>(1);
            productGroupMap.put(groupStr, pgoup);
            // userLicGroup stays null when user2Group is empty and is passed on as null.
            if (userLicGroup == null) {
                userLicGroup = new HashMap<>(1);
            }
            // 用户id key
            userLicGroup.put(userId, productGroupMap);
        }
        List<CloudUserInfo> users = getCloudUser(user2Group, userLicGroup, prodInstCodes);
        cloudUserInfos.addAll(users);
    }

    /**
     * 从数据库获取用户信息
     *
     * @param userIds        用户id
     * @param erpAccUserMap  ERP账户
     * @param licenseSyncLog 同步日志
     * @return 用户id与用户信息的映射
     */
    private Map<Long, Map<String, Object>> getUserInfoFromDB(Set<Long> userIds, Map<String, DynamicObject> erpAccUserMap, LicenseSyncLog licenseSyncLog) {
        DynamicObject[] users = BusinessDataServiceHelper.load(
                "bos_user",
                "phone,number,birthday,email,name,enable,fuid,gender,username,usertype,isregisted,isforbidden",
                new QFilter[]{new QFilter("id", "in", userIds)});

        Map<Long, Map<String, Object>> userInfo = new HashMap<>(userIds.size());
        String account;
        for (DynamicObject user : users) {
            Map<String, Object> map = new HashMap<>(16);
            // 分组默认为空
            map.put("group", "");
            analysisDBUser(userInfo, user, map, licenseSyncLog);
            String email = user.getString("email");
            String phone = user.getString("phone");
            //优先使用username，否则使用手机号或邮箱
            account = user.getString("username");
            if (StringUtils.isEmpty(account)) {
                account = StringUtils.isNotEmpty(phone) ? phone : email;
            }
            // Users that analysisDBUser skipped for lacking a name are still added here. The key
            // is username, else phone, else email; users with the same key overwrite each other.
            erpAccUserMap.put(account, user);
        }
        return userInfo;
    }

    /**
     * 解析用户信息
     *
     * @param userInfo       用户
     * @param user           用户数据
     * @param map            用户信息
     * @param licenseSyncLog 同步日志
     */
    private void analysisDBUser(Map<Long, Map<String, Object>> userInfo, DynamicObject user, Map<String, Object> map, LicenseSyncLog licenseSyncLog) {

        map.put("phone", user.getString("phone"));
        map.put("number", user.getString("number"));
        map.put("birthday", user.getDate("birthday"));
        map.put("email", user.getString("email"));
        LocaleString localeString = user.getLocaleString("name");
        String name = localeString.getLocaleValue();
        if (name == null) {
            String strInfo = String.format(
                    ResManager.loadKDString(
                            "编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54", "bos-mservice-license"),
                    user.getString("number"), RequestContext.get().getLang());
            logger.info("LicenseServiceImpl.getCloudUserInfo:" + strInfo);
            LicenseServiceHelper.addLog(UPLOAD_REG_USER, strInfo);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("1");
            licenseSyncDetailLog.setOperation(UPLOAD_REG_USER);
            licenseSyncDetailLog.setDescription(strInfo);
            licenseSyncDetailLog.setSuccess(false);
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            logs.add(licenseSyncDetailLog);
            // The user is left out of userInfo and so is not synced, but the caller still records
            // its account.
            return;
        }
        map.put("name", name);
        //bos_user 表 enable 为启用 对应接口定义为停用状态 故取反
        map.put("isforbidden", !user.getBoolean("enable"));
        map.put("isdisenable", user.getBoolean("isforbidden"));
        map.put("fuid", user.getLong("fuid"));
        map.put("gender", user.getString("gender"));
        map.put("username", user.getString("username"));
        map.put("usertype", user.getString("usertype"));
        // Keyed by the primary key parsed as a long, so the key must render as a decimal number.
        userInfo.put(Long.parseLong(user.getPkValue().toString()), map);
    }

    /**
     * 获得激活验证码
     * 返回参数
     * success 成功：true
     * vCodeTime 重新发送间隔时间，毫秒为单位
     * msg 提示信息
     * error 错误信息
     * errorCode 错误码
     *
     * @param phone 手机号
     * @return 结果
     */
    @Override
    public Map<String, Object> getActiveCode(String phone) {
        Map<String, Object> obj = new HashMap<>();
        // administrator is refused both by this literal check and by the number filter in the
        // query.
        if ("administrator".equals(phone)) {
            obj.put("success", false);
            obj.put("msg", ResManager.loadKDString("administrator不能激活", "LicenseServiceImpl_70", "bos-mservice-license"));
            return obj;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode";

        boolean success = false;
        int reSendTime = 60;
        try {
            long t1 = System.currentTimeMillis();
            DynamicObject[] user =
                    BusinessDataServiceHelper.load("bos_user", "fuid", new QFilter[]{
                            new QFilter("phone", "=", phone), new QFilter("number", "!=", "administrator")});
            if (user == null || user.length == 0) {
                obj.put("success", success);
                obj.put("msg", String.format(ResManager.loadKDString("未找到手机号为%1$s的用户", "LicenseServiceImpl_71", "bos-mservice-license"), phone));
                return obj;
            }
            // If several users share the phone, only the first loaded one is used.
            String uid = user[0].getString("fuid");
            String prodInstId = getProductInfo().get("prodInstCode");
            String s = NextCloud.CLIENT_ID
                    + NextCloud.CLIENT_SECRET
                    + uid
                    + prodInstId
                    + phone
                    + t1;

            // The same values in the same order go into the digest and the query, t1 included; the
            // secret only enters the digest.
            String signiture = TransferUtil.sha1(s);
            url += "?client_id=" + NextCloud.CLIENT_ID
                    + "&uid=" + URLEncoder.encode(uid, "utf-8")
                    + "&prod_inst_code=" + URLEncoder.encode(prodInstId, "utf-8")
                    + "&timestamp=" + t1
                    + "&phone=" + phone
                    + "&signiture=" + signiture;
            String returnValue = HttpClientUtils.get(url);
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> map = JSONObject.parseObject(returnValue, Map.class);
                if (map.get("errcode") != null) {
                    if ("0".equals(String.valueOf(map.get("errcode")))) {
                        success = true;
                        if (map.get("resend_in") != null) {
                            reSendTime = Integer.parseInt(String.valueOf(map.get("resend_in")));
                        }
                    } else {
                        // error and errorCode are set only for a non-zero errcode; an empty reply
                        // or one without errcode just leaves success false.
                        obj.put("error", map.get("description"));
                        obj.put("errorCode", map.get("errcode"));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("LicenseServiceImpl.getActiveCode : e = " + e);
        }
        obj.put("success", success);
        // resend_in is in seconds and vCodeTime in milliseconds: the default 60 gives 60000. After
        // an exception success stays false and the default interval is still returned.
        obj.put("vCodeTime", reSendTime * 1000);
        return obj;
    }


    @Override
    public boolean verifyCloudCode(String phone, String vcode) {
        if ("administrator".equals(phone)) {
            return false;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode/verifying";
        try {
            //获取时间戳
            long t1 = System.currentTimeMillis();
            DynamicObject[] user =
                    BusinessDataServiceHelper.load(
                            "bos_user",
                            "fuid,isactived", new QFilter[]{new QFilter(
                                    "phone", "=", phone),
                                    new QFilter("number", "!=", "administrator")});
            if (user == null || user.length == 0) {
                return false;
            }

            String uid = user[0].getString("fuid");
            String prodInstId = getProductInfo().get("prodInstCode");
            String s = NextCloud.CLIENT_ID
                    + NextCloud.CLIENT_SECRET
                    + uid
                    + prodInstId
                    + phone
                    + vcode
                    + t1;

            // Same scheme as getActiveCode, with vcode placed between phone and timestamp.
            String signiture = TransferUtil.sha1(s);
            url += "?client_id=" + NextCloud.CLIENT_ID
                    + "&uid=" + URLEncoder.encode(uid, "utf-8")
                    + "&prod_inst_code=" + URLEncoder.encode(prodInstId, "utf-8")
                    + "&vcode=" + vcode
                    + "&timestamp=" + t1
                    + "&phone=" + phone
                    + "&signiture=" + signiture;
            String returnValue = HttpClientUtils.get(url);

            logger.info("verifyCloudCode : url={},returnValue={}", url, returnValue);
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> map = JSONObject.parseObject(returnValue, Map.class);
                if (map.get("errcode") != null) {
                    if ("0".equals(String.valueOf(map.get("errcode")))) {
                        // A zero errcode marks the user as activated and saves it before returning
                        // true. Every other outcome, exceptions included, returns false without
                        // saving.
                        user[0].set("isactived", true);
                        SaveServiceHelper.save(
                                user[0].getDataEntityType(), user);
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("verifyCode error == ", e);
        }
        return false;
    }

    @Override
    public Map<String, Object> validateLicDate() {
        Map<String, Object> result = new HashMap<>();
        //读取基础版是否过期
        boolean isExP = true;
        Map<Object, DynamicObject> loadFromCache =
                BusinessDataServiceHelper.loadFromCache(
                        "lic_license", "expdate",
                        new QFilter[]{new QFilter("industry", "=", "Standard")});
        // Only the first Standard licence row from the cache is read; with no row, expire stays
        // true.
        Iterator<Map.Entry<Object, DynamicObject>> iterator = loadFromCache.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            DynamicObject dynamicObject = entry.getValue();
            Date date = dynamicObject.getDate("expdate");
            if (date.after(new Date())) {
                isExP = false;
                result.put("expire", isExP);
                //判断是否小于30天
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The threshold is expdate minus 30 days. Once now is past it, fewer than 30
                    // days remain, so a warning is added while expire stays false.
                    String dayAfter = getSpecifiedDayBefore(sdf.format(date));
                    date = sdf.parse(dayAfter);
                    if (date.before(new Date())) {
                        result.put("msg", ResManager.loadKDString(
                                "许可剩余时间已不足30天", "LicenseServiceImpl_73", "bos-mservice-license"));
                    }
                } catch (ParseException e) {
                    logger.error("LicenseServiceImpl.validateLicDate : e = " + e);
                    isExP = false;
                    result.put("expire", isExP);
                    result.put("msg", ResManager.loadKDString(
                            "系统异常", "LicenseServiceImpl_60", "bos-mservice-license"));
                }
            } else {
                isExP = true;
                result.put("expire", isExP);
            }
        } else {
            result.put("expire", isExP);
        }


        return result;
    }

    public static String getSpecifiedDayBefore(String specifiedDay) {
        //SimpleDateFormat简单类 用来对日期进行解析和格式化． 输入 所要处理的模式 进行处理．
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        try {
            // With the "yy" pattern a four-digit year from a "yyyy-MM-dd" string is taken
            // literally, not as a two-digit year. If parsing fails, date keeps the current time
            // and the result is 30 days before now.
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            logger.error("LicenseServiceImpl.getSpecifiedDayBefore : e = " + e);
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        //当前日期的日期-30 就变为30天前的日期
        c.set(Calendar.DATE, day - 30);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * 获取上传注册用户进度
     */
    @Override
    public String getUploadRegUserProgress() {
        return LicenseCache.getUploadRegUserProgress();
    }

    /**
     * 同步进度更新
     *
     * @param inSync            是否正在同步
     * @param hasSyncNum        已同步数量
     * @param syncTotal         总共数量
     * @param isUpdateSuccess   是否更新成功
     * @param isDownloadSuccess 是否下载成功
     * @param inUpdate          是否正在更新
     * @param inDownload        是否正在下载
     */
    @Override
    public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess, boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {
        SyncLicenseProgressInfo oldInfo = LicenseServiceHelper.getUploadRegUserProgress();
        String downloadMsg = oldInfo.getDownloadMsg();
        String updateMsg = oldInfo.getUpdateMsg();
        // Only the download and update messages are kept from the stored progress; every other
        // field comes from the arguments.
        SyncLicenseProgressInfo info = new SyncLicenseProgressInfo(inSync, hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess, inUpdate, inDownload, downloadMsg, updateMsg);
        String uploadRegUserProgress = SerializationUtils.toJsonString(info);
        LicenseCache.updateUploadRegUserProgress(uploadRegUserProgress);
    }

    /**
     * 设置上传注册用户信息
     *
     * @param downloadMsg 交互提示记录
     * @param updateMsg   更新提示记录
     */
    @Override
    public void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        LicenseServiceUtil.setUploadRegUserMsg(downloadMsg, updateMsg);
    }

    @Override
    public void reLoadLicenseCache() {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
    }

    /**
     * 根据所属应用和实体进行用户对团队的添加
     *
     * @param userIds         添加团队的用户
     * @param bizAppAndObjMap 所属应用和实体参数
     * @Return {@link java.util.Map<java.lang.String, java.lang.Object>} 返回信息
     */
    @Override
    public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjMap) {
        Map<String, Object> result = new HashMap<>(1);
        try {
            if (isEnablePermTolicense()) {
                AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, bizAppAndObjMap);
                // The work runs asynchronously with the caller's request context, so the result
                // says nothing about whether groups were added.
                ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", thread);
            }
        } catch (Exception e) {
            logger.error("Get isEnablePermToLicense error.Default enable", e);
        }
        // success is always true, even when the permission check throws and nothing is scheduled.
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * 根据所属应用和实体进行用户对团队的添加
     *
     * @param userId          添加团队的用户
     * @param bizAppAndObjMap 所属应用和实体参数
     * @Return {@link java.util.Map<java.lang.String, java.lang.Object>} 返回信息
     */
    @Override
    public Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjMap) {
        return addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjMap);
    }

    /**
     * 移除用户所属的分组
     *
     * @param userId  用户id
     * @param groupId 分组id
     * @return 结果
     */
    @Override
    public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
        // An empty group set counts as success without deleting anything.
        if (CollectionUtils.isEmpty(groupId)) {
            return true;
        }
        logger.info("用户id:" + userId + "移除分组:" + groupId);
        Set<Long> userIds = new HashSet<>(1);
        userIds.add(userId);
        // True only when the delete returns a non-empty result.
        return !CollectionUtils.isEmpty(UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupId, null));
    }

    /**
     * 移除用户所属的分组
     *
     * @param userId   用户id
     * @param groupNum 用户团队编码
     * @return 结果
     */
    @Override
    public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("lic_group", "id", new QFilter[]{new QFilter("number", "in", groupNum)});
        // No matching group numbers returns false, unlike an empty id set in
        // removeUserLicGroupById, which returns true.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        Set<Long> groupId = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject != null) {
                Object pkValue = dynamicObject.getPkValue();
                if (pkValue != null) {
                    // Rows without a primary key are skipped; if every row lacks one, the id set
                    // is empty and the result is true.
                    groupId.add(Long.parseLong(pkValue.toString()));
                }
            }
        }
        return removeUserLicGroupById(userId, groupId);
    }

    /**
     * 通过用户id清空用户的所有团队
     *
     * @param userId 用户id
     * @return 是否成功
     */
    @Override
    public boolean clearUserLicGroup(Long userId) {
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter syncStatus = new QFilter("syncstatus", "!=", "2");
        try (TXHandle h = TX.required()) {
            try {
                // The cache entry is dropped first. The deletes run in one transaction, and any
                // exception rolls them back and returns false.
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + "");
                Set<Long> userIDs = new HashSet<>();
                userIDs.add(userId);
                deleteUserLic(userIDs);
                //同步状态为2的记录不删除
                DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{userFilter, syncStatus});
            } catch (Exception e) {
                h.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * 从云端删除和数据库删除用户的团队关联关系
     *
     * @param userID          用户id
     * @param deleteSyncGroup 是否要将本地和云端的关系全部删除
     */
    public void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup) {
        // A null flag is treated like true.
        if (deleteSyncGroup == null || deleteSyncGroup) {
            deletePubCloudUserLic(userID);
        }
    }


    /**
     * 写授权校验日志
     *
     * @param opDescription 操作描述
     */
    public static void writeLog(String bizAppId, String bizObjId, String opDescription) {
        //记录日志
        AppLogInfo appLogInfo = new AppLogInfo();
        // Apart from the three arguments, the log fields come from the current RequestContext, so
        // this must run where one is set.
        long userId = RequestContext.get().getCurrUserId();
        appLogInfo.setOpName(ResManager.loadKDString("许可校验", "LicenseServiceImpl_77", "bos-mservice-license"));
        appLogInfo.setOpDescription(opDescription);
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(bizObjId);
        //客户端类型
        appLogInfo.setClientType(RequestContext.get().getClient());
        //客户端ip
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        //记录日志
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 是否为临时许可
     */
    @Override
    public boolean isTemporaryLicense() {
        Map<String, String> cache = LicenseCache.getTempLicenseCache();
        String isTemLic = cache.get("isTemLic");
        // Only the exact value "1" marks a temporary licence; a missing key gives false.
        return "1".equals(isTemLic);
    }

    /**
     * 获取团队的用户总量
     *
     * @param groupId 团队id
     * @return 用户
     */
    private int getTotalNumber(Object groupId, boolean noNeedUpdateCache) {
        int totalCountStr = 0;
        String groupStr = String.valueOf(groupId);
        Map<String, LicGroupRuntime> groupRumtimeInfosById = LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singletonList(groupStr));
        if (!CollectionUtils.isEmpty(groupRumtimeInfosById) && null != groupRumtimeInfosById.get(groupStr)) {
            LicGroupRuntime licGroupRuntime = groupRumtimeInfosById.get(groupStr);
            totalCountStr = licGroupRuntime.getTotalNumber();
            logger.info("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, totalCountStr);
            return totalCountStr;
        }
        logger.info("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, totalCountStr);
        // A group without runtime info counts as zero users.
        return 0;
    }

    /**
     * 获取团队的用户总量
     *
     * @param groupId 团队id
     * @return 用户
     */
    @Override
    public int getTotalNumber(Object groupId) {
        return this.getTotalNumber(groupId, false);
    }

    @Override
    public int getTotalNumberNoUpdateCache(Object groupId) {
        // Differs from getTotalNumber only in the flag passed down.
        return this.getTotalNumber(groupId, true);
    }

    /**
     * 检查应用是否在授权控制范围内
     *
     * @param appId 参数id
     * @return 是否
     */
    @Override
    public String checkAppInLicenseCtrl(String appId) {
        return LicenseCache.checkAppInLicenseCtrl(appId);
    }


    /**
     * 针对单据标识进行授权校验的方法
     *
     * @param bizAppId 单据所属应用id
     * @return LicenseCheckResult 返回结果
     */
    private LicenseCheckResult checkAppEntityInLicenseCtrl(String bizAppId, String entityTypeId) {
        LicenseCheckResult res = new LicenseCheckResult(Boolean.TRUE, "");
        // Blank ids give no licence and no message; this also ends the retry when the form has no
        // owning app.
        if (StringUtils.isBlank(bizAppId) || StringUtils.isBlank(entityTypeId)) {
            res.setHasLicense(Boolean.FALSE);
            return res;
        }
        LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppId, entityTypeId);
        //当前先判断数据中是否配置对当前分组进行授权
        Set<Long> curVersionGroups = licenseGroupCtrl.getCurVersionGroups();
        //当前授权的分组与单据所属应用进行校验
        String sourceBizAppId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
        //所传应用与表单所在应用相同 则进行授权校验
        if (bizAppId.equals(sourceBizAppId)) {
            // Only when the apps match does an empty group set deny access; otherwise an empty set
            // leads to the retry below.
            if (CollectionUtils.isEmpty(curVersionGroups)) {
                res.setHasLicense(Boolean.FALSE);
                res.setMsg(ResManager.loadKDString("该表单不在当前应用的许可范围内，请联系产品厂商。", "LicenseServiceImpl_151", "bos-mservice-license"));
            }
            return res;
        } else {
            if (CollectionUtils.isEmpty(curVersionGroups)) {
                //如果当前配置未获取到需要授权的信息 则进行父应用的校验
                return checkAppEntityInLicenseCtrl(sourceBizAppId, entityTypeId);
            } else {
                //如果当前配置的团队进行了授权 则进行返回
                return res;
            }
        }
    }

    /**
     * 判断团队是商用还是试用
     *
     * @param groupId 团队id
     * @return 是否
     */
    private boolean checkBuyLicenseGroup(Long groupId) {
        Date expireDate = LicenseCache.getExpireDateByGroup(groupId);
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        // A group counts as bought only when both a begin and an expiry date are cached; either
        // one missing means trial.
        return expireDate != null && beginDate != null;
    }
}
