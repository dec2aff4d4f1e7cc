package kd.bos.license.service;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

    /**
     * Operation label written with each failed-user log entry.
     */
    private String UPLOAD_REG_USER = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59",
            "bos-mservice-license", new Object[0]);


    /**
     * 黑名单，这部分用户不用同步
     *
     */
    private static final List<String> blackList = Arrays.asList("1", "2", "3", "10");

    /**
     * Users are collected for every product instance code from three sources: rows with syncstatus
     * 2, disabled or forbidden users with syncstatus 1 or 2, and registered users in
     * lic_usergroupdif. An empty list is returned only when the license load itself yields null.
     */
    @Override
    public List<CloudUserInfo> getCloudUserInfo() {
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        /*
         * 实例编码
         */
        Set<String> prodInstCodes = new HashSet<>(4);
        // Duplicate instance codes collapse in the set. Each delete entry and each user later gets
        // one instDetail per code.
        DynamicObject[] load = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null);
        if (load == null) {
            return Collections.emptyList();
        }
        for (DynamicObject license : load) {
            prodInstCodes.add(license.getString("prodinstcode"));
        }
        /*
         * 用户id列表
         */
        Set<Long> userIds = new HashSet<>(1024);
        /*
         * 与云端用户数据不一致的用户uid列表
         */
        Set<Long> toRemoveUid = new HashSet<>(16);
        // 不管如何都需要获取需要上传的用户
        QFilter qFilter = new QFilter("syncstatus", "=", "2");
        DynamicObject[] needUpload =
                BusinessDataServiceHelper.load("lic_userlicensegroup", "user", new QFilter[] {qFilter});
        if (needUpload != null && needUpload.length > 0) {
            for (DynamicObject dynamicObject : needUpload) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                // The primary key is matched as a string against the blacklist, then parsed as a
                // long, so a non-numeric key would throw.
                if (user != null && notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        // 不管如何都需要获取禁用的用户
        QFilter userQ = new QFilter("user.enable", "=", "0").or(new QFilter("user.isforbidden", "=", "1"));
        DynamicObject[] disenableUser = BusinessDataServiceHelper.load(
                "lic_userlicensegroup", "user",
                new QFilter[] {userQ, new QFilter("syncstatus", "in", new String[] {"1", "2"})});
        if (disenableUser != null && disenableUser.length > 0) {
            for (DynamicObject dynamicObject : disenableUser) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if (user != null && notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }
        //==========获取云端已注册的用户
        DynamicObject[] objects = BusinessDataServiceHelper.load("lic_usergroupdif",
                "user,uid", null);
        if (objects != null && objects.length > 0) {
            for (DynamicObject dynamicObject : objects) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                // A row whose user no longer resolves is kept only by its uid; uid 0 carries no
                // cloud identity and is skipped.
                if (user == null) {
                    long uid = dynamicObject.getLong("uid");
                    if (uid != 0) {
                        toRemoveUid.add(uid);
                    }
                } else {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        List<CloudUserInfo> cloudUsers = new ArrayList<>(1024);
        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setUid(uid);
            // Each delete entry lists every instance with an empty group, e.g. codes A and B give
            // two details, both with prod_group "".
            List<Map<String, String>> instDetails = new ArrayList<>(2);
            for (String prodInstCode : prodInstCodes) {
                Map<String, String> detail = new HashMap<>(2);
                detail.put("prod_inst_code", prodInstCode);
                detail.put("prod_group", "");
                instDetails.add(detail);
            }
            cloudUserInfo.setInstDetail(instDetails);
            cloudUsers.add(cloudUserInfo);
        }
        String selectField = "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, "
                + "user.name, user.enable, user.fuid, user.gender, user.username";
        DynamicObject[] userGroup = BusinessDataServiceHelper.load("lic_userlicensegroup", selectField,
                new QFilter[] {new QFilter("user", "in", userIds)}
        );
        // ----------------------------主数据用户信息准备---------------------------- //
        // 用户id，用户导入的license方案信息
        Map<Long, Map<String, Object>> user2Group = new HashMap<>();
        // Group numbers per user are joined with ";" in load order, e.g. rows G1 then G2 give
        // "G1;G2". A user handled here is removed from userIds, so what is left there afterwards
        // is users with no usable group row.
        for (DynamicObject dynamicObject : userGroup) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if (group == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            String groupStr = null;
            if (user2Group.containsKey(user.getPkValue())) {
                map = user2Group.get(user.getPkValue());
                groupStr = map.get("group").toString() + ";";
            }
            if (groupStr == null) {
                groupStr = group.getString("number");
                userIds.remove(user.getPkValue());
            } else {
                groupStr = groupStr + group.getString("number");
            }
            map.put("group", groupStr);
            analysisDBUser(user2Group, user, map, licenseSyncLog);
            // Removing by Long matches the Long values placed in userIds above.
            userIds.remove(Long.parseLong(user.getPkValue().toString()));
        }
        // ----------------------------主数据用户信息准备完成---------------------------- //
        addCloudUserInfos(cloudUsers, user2Group, prodInstCodes);
        // Users with no group row are read directly and built with a null userLicGroup, so their
        // mpGroups stays null.
        if (!userIds.isEmpty()) {
            Map<Long, Map<String, Object>> userInfo = getUserInfoFromDB(userIds, new HashMap<>(userIds.size()),
                    licenseSyncLog);
            cloudUsers.addAll(getCloudUser(userInfo, null, prodInstCodes));
        }
        return cloudUsers;
    }

    /**
     * Only the given instance is covered. Users with syncstatus other than 1 are uploaded when
     * enabled; when disabled they are deleted by fuid, where fuid "0" is skipped and a non-numeric
     * fuid makes Long.parseLong throw.
     */
    @Override
    public List<CloudUserInfo> getCloudUserInfo(String prodInstCode) {
        Set<Long> toRemoveUid = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        // 获取未同步的用户，禁用的用户按uid删除
        QFilter qFilter = new QFilter("syncstatus", "<>", "1");
        DynamicObject[] needUpload =
                BusinessDataServiceHelper.load("lic_userlicensegroup", "user", new QFilter[] {qFilter});
        if (needUpload != null && needUpload.length > 0) {
            for (DynamicObject dynamicObject : needUpload) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if (user != null) {
                    if (user.getBoolean("enable")) {
                        userIds.add(Long.parseLong(user.getPkValue() + ""));
                    } else {
                        String uid = user.getString("fuid");
                        if (!"0".equals(uid)) {
                            toRemoveUid.add(Long.parseLong(uid));
                        }
                    }
                }
            }
        }
        List<CloudUserInfo> cloudUsers = new ArrayList<>(16);
        //==========获取云端已注册的用户
        DynamicObject[] objects = BusinessDataServiceHelper.load("lic_usergroupdif",
                "user,uid", null);

        // In lic_usergroupdif a disabled user with a nonzero uid is queued for deletion; any other
        // user is uploaded unless blacklisted. Rows without a user are skipped.
        for (DynamicObject dynamicObject : objects) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            if (!user.getBoolean("enable") && dynamicObject.getLong("uid") != 0) {
                toRemoveUid.add(dynamicObject.getLong("uid"));
            } else {
                if (notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }
        // Users whose fuid is queued for removal are loaded so their delete entries carry full
        // profile data.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user",
                "number,fuid,phone,birthday,email,name,gender,username,usertype",
                new QFilter[] {new QFilter("fuid", "in", toRemoveUid)});
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        for (DynamicObject user : dynamicObjects) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setPhone(user.getString("phone"));
            String mid = user.getString("number");
            // A number of "0" falls back to the phone for mid; a blank value or the literal "null"
            // leaves mid empty.
            if ("0".equals(mid)) {
                mid = user.getString("phone");
            }
            cloudUserInfo.setMid("");
            if (mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                cloudUserInfo.setMid(mid);
            }
            // ^-------------------------------------------生日-------------------------------------------^

            cloudUserInfo.setBirthday("");
            // The birthday is formatted as yyyy-MM-dd in the JVM default time zone; a failure is
            // logged and the birthday stays empty.
            try {
                Date birthday = user.getDate("birthday");
                if (birthday != null) {
                    String dateStr = String.valueOf(birthday.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String baseDataString = sdf.format(Long.valueOf(Long.parseLong(dateStr)));
                    cloudUserInfo.setBirthday(baseDataString);
                }
            } catch (Exception e) {
                logger.error("LicenseServiceImpl.getCloudUserInfo : e = "+ e);
            }

            cloudUserInfo.setEmail("");
            // email
            if (StringUtils.isNotBlank(user.getString("email"))) {
                cloudUserInfo.setEmail(user.getString("email"));
            }

            // The ERP account falls back from username to phone and then to email.
            String username = user.getString("username");
            if (StringUtils.isBlank(username)) {
                username = user.getString("phone");
                if (StringUtils.isBlank(username)) {
                    username = user.getString("email");
                }
            }
            cloudUserInfo.setErp_account(username);

            cloudUserInfo.setName("");

            // A missing name in the current language means the user is only logged as failed, both
            // through LicenseServiceHelper and in the sync log, and no full entry is built. Its
            // fuid is not removed from toRemoveUid, so the loop further down still sends a bare
            // delete entry for it.
            String name = user.getLocaleString("name").getLocaleValue();
            if (name == null) {
                String strInfo = String.format(ResManager.loadKDString(
                        "编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息",
                        "LicenseServiceImpl_54", "bos-mservice-license",
                        new Object[0]), user.getString("number"), RequestContext.get().getLang());
                logger.info("LicenseServiceImpl.getCloudUserInfo:" + strInfo);
                LicenseServiceHelper.addLog(UPLOAD_REG_USER, strInfo);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("1");
                licenseSyncDetailLog.setOperation(UPLOAD_REG_USER);
                licenseSyncDetailLog.setDescription(strInfo);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            } else {
                if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                    cloudUserInfo.setName(name);
                }

                String fuid = user.getString("fuid");
                if (fuid != null && fuid.trim().length() > 0) {
                    try {
                        long uidNum = Long.parseLong(fuid);
                        cloudUserInfo.setUid(uidNum);
                    } catch (NumberFormatException e) {
                        // A non-numeric fuid is sent as uid 0.
                        cloudUserInfo.setUid(0l);
                    }
                }
                String pgender = user.getString("gender");
                int gender = 0;
                // Gender "2" maps to 1; every other value maps to 0.
                if ("1".equalsIgnoreCase(pgender)) {
                    gender = 0;
                } else if ("2".equalsIgnoreCase(pgender)) {
                    gender = 1;
                }

                cloudUserInfo.setGender(gender);
                cloudUserInfo.setIs_delete(1);
                cloudUserInfo.setStatus(0);
                cloudUserInfo.setDepartment("");
                cloudUserInfo.setIdno("");
                int removeNetWork = getRemoveNetWork(user.getString("usertype"));
                cloudUserInfo.setIs_remove_network(removeNetWork);
                cloudUsers.add(cloudUserInfo);
                // The matched uid leaves toRemoveUid so the final loop sends bare entries only for
                // uids with no bos_user row. The key is fuid when it is present, otherwise the
                // phone parsed as a number; a non-numeric phone is only logged and the uid stays.
                if (StringUtils.isNotBlank(user.getString("fuid"))) {
                    toRemoveUid.remove(Long.parseLong(user.getString("fuid")));
                } else if (StringUtils.isNotBlank(user.getString("phone"))) {
                    try {
                        toRemoveUid.remove(Long.parseLong(user.getString("phone")));
                    } catch (NumberFormatException e) {
                        logger.error("toRemoveUid.remove: number = " + user.getString("number"));
                    }
                }
            }
        }

        addLicSyncLog(licenseSyncLog);

        // The remaining uids get minimal delete entries: is_delete 1 and status 0, with the uid
        // carried in mid rather than in the uid field, and no instDetail.
        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setMid(uid + "");
            cloudUsers.add(cloudUserInfo);
        }
        // ----------------------------主数据用户信息准备---------------------------- //
        // 获取当前产品实例下的group列表
        Set<Long> curLicGroup = getCurLicGroup(prodInstCode);
        String selectField = "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, "
                + "user.name, user.enable, user.fuid, user.gender, user.username";
        DynamicObject[] userGroup = BusinessDataServiceHelper.load("lic_userlicensegroup", selectField,
                new QFilter[] {new QFilter("user", "in", userIds)}
        );
        Map<Long, Map<String, Object>> user2Group = new HashMap<>();
        for (DynamicObject dynamicObject : userGroup) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if (group == null || !curLicGroup.contains(group.getLong("id"))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            String groupStr = null;
            if (user2Group.containsKey(user.getPkValue())) {
                map = user2Group.get(user.getPkValue());
                groupStr = map.get("group").toString() + ";";
            }
            if (groupStr == null) {
                groupStr = group.getString("number");
                userIds.remove(user.getPkValue());
            } else {
                groupStr = groupStr + group.getString("number");
            }
            map.put("group", groupStr);
            analysisDBUser(user2Group, user, map, licenseSyncLog);
            userIds.remove(Long.parseLong(user.getPkValue().toString()));
        }
        // ----------------------------主数据用户信息准备完成---------------------------- //
        addCloudUserInfos(cloudUsers, user2Group, Collections.singleton(prodInstCode));
        if (!userIds.isEmpty()) {
            Map<Long, Map<String, Object>> userInfo = getUserInfoFromDB(userIds, new HashMap<>(userIds.size()),
                    licenseSyncLog);
            cloudUsers.addAll(getCloudUser(userInfo, null, Collections.singleton(prodInstCode)));
        }
        return cloudUsers;
    }

    /**
     * 获取当前产品实例下的group列表
     *
     * @param prodInstCode 实例码
     * @return 此实例下的group数据
     */
    private Set<Long> getCurLicGroup(final String prodInstCode) {
        // These are the group ids in the license details of every license carrying this product
        // instance code.
        String sql = "select ld.fgroupid groupid FROM t_lic_licensedetail ld INNER JOIN t_lic_license l ON l.fid = ld.fid WHERE l.fprodinstcode = ?";

        Set<Long> groupIds = DB.query(DBRoute.base, sql, new Object[] {prodInstCode}, resultSet -> {
            Set<Long> groupSet = new HashSet<>(16);
            while (resultSet.next()) {
                groupSet.add(resultSet.getLong("groupid"));
            }
            return groupSet;
        });
        return groupIds;
    }

    /**
     * This is an exact string match, so "01" is not treated as "1".
     */
    private boolean notInBlackList(final String userId) {
        if (blackList.contains(userId)) {
            return false;
        }
        return true;
    }

    /**
     * 构建用户信息，其中 userLicGroup 为 用户id -> Map<groupNum, ProductGroup>
     */
    private static List<CloudUserInfo> getCloudUser(final Map<Long, Map<String, Object>> user2Group,
                                                    final Map<String, Map<String, ProductGroup>> userLicGroup,
                                                    Set<String> prodInstCodes) {
        List<CloudUserInfo> cloudUsers = new ArrayList<>(user2Group.size());

        String sql = "select tll.fprodinstcode instcode, tlg.fnumber groupNum"
                + " from t_lic_license tll"
                + " inner join t_lic_licensedetail tlld on tll.fid = tlld.fid"
                + " inner join t_lic_group tlg on tlld.fgroupid = tlg.fid ";
        // This maps group number to instance code. If the same group number appears under several
        // licenses, the last row read wins.
        Map<String, String> groupInst = DB.query(DBRoute.base, sql, resultSet -> {
            Map<String, String> groupInstMap = new HashMap<>(32);
            while (resultSet.next()) {
                groupInstMap.put(resultSet.getString("groupNum"), resultSet.getString("instcode"));
            }
            return groupInstMap;
        });

        for (Map.Entry<Long, Map<String, Object>> entry : user2Group.entrySet()) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();

            Map<String, Object> map = entry.getValue();
            if (!map.containsKey("phone") || map.get("phone") == null) {
                continue;
            }
            cloudUserInfo.setPhone(map.get("phone").toString());
            if (!map.containsKey("number") || map.get("number") == null) {
                continue;
            }
            String mid = map.get("number").toString();
            cloudUserInfo.setMid("");
            // A mid of "0", blank or the literal "null" is sent as an empty string.
            if (!"0".equals(mid) && mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                cloudUserInfo.setMid(mid);
            }

            // ^-------------------------------------------生日-------------------------------------------^

            Object birthday = map.get("birthday");
            cloudUserInfo.setBirthday("");
            if (birthday != null) {
                try {
                    String dateStr = String.valueOf(((Date) birthday).getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String baseDataString = sdf.format(Long.valueOf(Long.parseLong(dateStr)));
                    cloudUserInfo.setBirthday(baseDataString);
                } catch (Exception e) {
                    logger.error("birthday:" + birthday);
                }
            }

            cloudUserInfo.setEmail("");
            if (!map.containsKey("email") || map.get("email") == null) {
                continue;
            }
            // email
            String email = map.get("email").toString();
            if (email != null && email.trim().length() > 0 && !"null".equals(email)) {
                cloudUserInfo.setEmail(email);
            }

            if (!map.containsKey("username") || map.get("username") == null) {
                continue;
            }
            String username = map.get("username").toString();
            if (StringUtils.isBlank(username)) {
                username = map.get("phone").toString();
                if (StringUtils.isBlank(username)) {
                    username = map.get("email").toString();
                }
            }
            cloudUserInfo.setErp_account(username);

            cloudUserInfo.setName("");
            if (!map.containsKey("name") || map.get("name") == null) {
                continue;
            }
            String name = map.get("name").toString();
            if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                cloudUserInfo.setName(name);
            }
            if (!map.containsKey("isdisenable") || map.get("isdisenable") == null) {
                continue;
            }
            if (!map.containsKey("isforbidden") || map.get("isforbidden") == null) {
                continue;
            }
            boolean forBidden = Boolean.parseBoolean(map.get("isforbidden").toString());
            boolean disenable = Boolean.parseBoolean(map.get("isdisenable").toString());
            // A forbidden user gets status 0 and is_delete 1; otherwise status 1 and is_delete 0.
            // A disabled but not forbidden user keeps status 1, but both forbidden and disabled
            // users are sent without prod_group or mpGroups.
            cloudUserInfo.setStatus(forBidden ? 0 : 1);
            cloudUserInfo.setIs_delete(forBidden ? 1 : 0);
            cloudUserInfo.setProd_group("");
            if (!map.containsKey("group") && map.get("group") == null) {
                continue;
            }
            String groupStr = map.get("group").toString();
            if (groupStr != null && groupStr.trim().length() > 0 && !"null".equals(groupStr) && !forBidden
                    && !disenable) {
                cloudUserInfo.setProd_group(groupStr);
            }
            cloudUserInfo.setMpGroups(null);
            Map<String, ProductGroup> mpGroups =
                    userLicGroup == null ? null : userLicGroup.get(entry.getKey().toString());
            if (mpGroups != null && !forBidden && !disenable) {
                cloudUserInfo.setMpGroups(mpGroups);
            }

            List<Map<String, String>> instDetails = new ArrayList<>(2);
            Map<String, String> instCodeGroupStr = new HashMap<>(4);
            if (groupStr != null && groupStr.trim().length() > 0 && !"null".equals(groupStr) && !forBidden
                    && !disenable) {
                // Groups are split back out per instance code. For example, groupStr "G1;G2;G3"
                // with G1 and G3 under instance A and G2 under instance B gives A -> "G1;G3" and B
                // -> "G2". A group number with no instance in groupInst is dropped.
                String[] groupArray = groupStr.split(";");
                for (String groupNum : groupArray) {
                    String instCode = groupInst.get(groupNum);
                    if (instCode != null) {
                        String instGroupStr = instCodeGroupStr.get(instCode);
                        if (instGroupStr == null) {
                            instGroupStr = groupNum;
                        } else {
                            instGroupStr = instGroupStr + ";" + groupNum;
                        }
                        instCodeGroupStr.put(instCode, instGroupStr);
                    }
                }
            }

            // Every requested instance code gets one detail, even with an empty prod_group, so
            // each instance the user has no group in is still listed.
            for (String instCode : prodInstCodes) {
                Map<String, String> detail = new HashMap<>(2);
                detail.put("prod_inst_code", instCode);
                String instGroupStr = instCodeGroupStr.get(instCode);
                if (instGroupStr == null) {
                    instGroupStr = "";
                }
                detail.put("prod_group", instGroupStr);
                instDetails.add(detail);
            }
            cloudUserInfo.setInstDetail(instDetails);

            if (!map.containsKey("fuid") && map.get("fuid") != null) {
                continue;
            }
            String fuid = map.get("fuid").toString();
            // A non-numeric fuid is sent as 0, while a blank fuid leaves the uid unset.
            try {
                if (fuid != null && fuid.trim().length() > 0) {
                    long uidNum = Long.parseLong(fuid);
                    cloudUserInfo.setUid(uidNum);
                }
            } catch (NumberFormatException e) {
                cloudUserInfo.setUid(0l);
            }

            if (!map.containsKey("gender") && map.get("gender") != null) {
                continue;
            }
            String pgender = map.get("gender").toString();
            int gender = 0;
            if ("1".equalsIgnoreCase(pgender)) {
                gender = 0;
            } else if ("2".equalsIgnoreCase(pgender)) {
                gender = 1;
            }

            cloudUserInfo.setGender(gender);

            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");
            int removeNetWork = getRemoveNetWork(map.get("usertype"));
            cloudUserInfo.setIs_remove_network(removeNetWork);
            cloudUsers.add(cloudUserInfo);
        }

        return cloudUsers;
    }

    /**
     * Returns 0 only when the comma-separated user types contain exactly "1", e.g. "2,1" gives 0
     * but "11" or " 1" give 1. A blank value gives 1.
     */
    private static int getRemoveNetWork(Object userType) {
        if (StringUtils.isBlank(userType)) {
            return 1;
        }
        String[] types = userType.toString().split(",");
        for (String type : types) {
            if ("1".equals(type)) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public Map<String, Object> syncUserGroup() {
        // The isTest flag is taken from the high-availability mode.
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    @Override
    public Map<String, Object> syncUserGroup(boolean isTest) {
        UpdateLicGroupUser updateToCloud = new UpdateLicGroupUser();
        return updateToCloud.synUserToCloud(isTest);
    }
}
