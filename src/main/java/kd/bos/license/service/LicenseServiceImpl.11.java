package kd.bos.license.service;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.message.api.SmsUsingQuantities;

public class LicenseServiceImpl implements ILicenseService {

    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

    /**
     * 忽略license检查的表单建模类型，当前为base 基础资料
     */
    private static List<String> ignoreModelTypes = Collections.singletonList("base");
    private static String IGNORE_MODEL_PARAM = "parameter";
    /**
     * 忽略license白名单（需要忽略单据类型，忽略license效验的白名单）
     */
    private static List<String> IGNORE_LICENSE_WHITE_LIST = new ArrayList<>(64);
    private static List<String> IGNORE_LICENSE_WHITE_XK_LIST = new ArrayList<>(64);

    /**
     * Decides whether a form may open without a license check. When the form itself does not
     * qualify, the check moves up to the parent form and calls itself again. Each level reads the
     * custom params of the form it is looking at. Starting from count 0, at most three ancestor
     * forms are examined before it returns false.
     */
    private static boolean isIgnoreLicense(FormShowParameter showParameter, FormShowParameter parentShowParameter, String entityTypeId, int count) {
        if (null == showParameter) {
            return false;
        }
        PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(entityTypeId);
        if (permControlType != null) {
            long currUserId = RequestContext.get().getCurrUserId();
            // A user id of -1 or 0 is treated as anonymous. Anonymous access is exempt only for
            // entities whose permission control allows anonymous users.
            if (permControlType.isAnonymousUserControl() && (currUserId == -1L || currUserId == 0L)) {
                return true;
            }
        }
        String modelType = FormMetadataCache.getFormConfig(entityTypeId).getModelType();
        if (ignoreModelTypes.contains(modelType)) {
            return true;
        }
        // Parameter forms are exempt only when opened from one of the parameter console forms.
        // Opened anywhere else, they are still checked.
        if (IGNORE_MODEL_PARAM.equals(modelType) && null != parentShowParameter && ("bos_param_console".equals(parentShowParameter.getFormId()) || "bos_parameterconsole".equals(parentShowParameter.getFormId()) || "bos_billparamset".equals(parentShowParameter.getFormId()))) {
            return true;
        }

        // 许可更新无需检查license
        if ("lic_updatelicense".equals(showParameter.getFormId())) {
            return true;
        }
        Boolean isIgnoreLicense;
        Object param = showParameter.getCustomParam("isIgnoreLicense");
        // The flag may arrive as the String "true" or as a Boolean. Null leaves the flag unset,
        // which counts as false.
        if (param instanceof String) {
            isIgnoreLicense = "true".equals(param);
        } else {
            isIgnoreLicense = (Boolean) param;
        }
        // The white lists, tracker parents, push results and voucher forms are honoured only when
        // the caller set isIgnoreLicense. Without it, only the parent checks below can exempt the
        // form.
        if (null != isIgnoreLicense && isIgnoreLicense) {
            Object sceneid = showParameter.getCustomParam("scene");
            if ("wf_mbillsummary_cfg".equals(sceneid)) {//工作流单据转换树，无需检查license
                return true;
            }
            if (IGNORE_LICENSE_WHITE_LIST.contains(entityTypeId)) {
                return true;
            }
            if (null != parentShowParameter) {
                String parentFormId = parentShowParameter.getFormId();
                if (IGNORE_LICENSE_WHITE_LIST.contains(parentFormId)) {
                    return true;
                }
                if ("bos_ctbotp_lookuptracker".equals(parentFormId)) {
                    return true;
                }
                if ("botp_lookuptracker".equals(parentFormId)) {//转换追踪
                    return true;
                }
                if ("botp_convertop".equals(parentFormId) && showParameter instanceof ListShowParameter) {//跨单据转换-转换结果列表
                    return true;
                }
                //下推
                if (isPush(showParameter, parentShowParameter, entityTypeId)) {
                    return true;
                }
                if ("gl_voucher".equals(parentFormId) || "gl_voucher".equals(entityTypeId)
                        || "gl_vchralt_form".equals(parentFormId) || "gl_vchralt_form".equals(entityTypeId)) {//查询凭证分录、凭证误差分析
                    return true;
                }
            }
        }
        // Parents that are designer or preview pages, or on the XK white list, exempt the form
        // even when the isIgnoreLicense param is absent.
        if (null != parentShowParameter) {
            String parentFormId = parentShowParameter.getFormId();
            if ("ide_formdesigner".equals(parentFormId) || "bos_devp_pagepreview".equals(parentFormId) || "bos_devportal_bizpagelist".equals(parentFormId)
                    || "bos_mobilepreview".equals(parentFormId) || "bos_devpn_formdesign".equals(parentFormId) || "devpn_formpreview".equals(parentFormId)
                    || "bos_devn_appdetail".equals(parentFormId) || "bos_bizextpreview".equals(parentFormId) || IGNORE_LICENSE_WHITE_XK_LIST.contains(parentFormId)) {
                return true;
            }
            // The count is increased before the comparison. Values 1 and 2 recurse and 3 stops,
            // which caps how far up the page chain the check goes.
            if (++count >= 3) {
                return false;
            }
            // If the parent page cannot be fetched from the session, the error is only logged. The
            // method then falls through to false, so the license check still applies.
            try {
                showParameter = parentShowParameter;
                parentShowParameter = SessionManager.getCurrent().getFormShowParameter(parentShowParameter.getParentPageId());
                return isIgnoreLicense(showParameter, parentShowParameter, entityTypeId, count);
            } catch (Exception e) {
                logger.error("Get ParentShowParameter Exception.", e);
            }
        }
        return false;
    }


    /**
     * Treats the form as opened by a push when the parent page cache holds a non-blank
     * "ConvertOperationResult". A missing parent view counts as no push.
     */
    private static boolean isPush(FormShowParameter showParameter, FormShowParameter parentShowParameter, String entityTypeId) {
        if (null == parentShowParameter) {
            return false;
        }
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentShowParameter.getPageId());
        if (null == parentView) {
            return false;
        }
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String convertResultJson = pageCache.get("ConvertOperationResult");
        if (StringUtils.isNotBlank(convertResultJson)) {
            return true;
        }
        return false;
    }

    /**
     * A list resolves to the entity of its bill form. It falls back to the list's own form id when
     * no bill form id is set.
     */
    private static String getEntityTypeId(FormShowParameter showParameter) {
        String entityTypeId = null;
        if (showParameter instanceof ListShowParameter) {
            String formId = ((ListShowParameter) showParameter).getBillFormId();
            if (StringUtils.isBlank(formId)) {
                entityTypeId = showParameter.getFormId();
            } else {
                entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            }
        } else if (showParameter instanceof BillShowParameter ||
                showParameter instanceof MobileFormShowParameter ||
                showParameter instanceof MobileBillShowParameter){
            entityTypeId = showParameter.getFormConfig().getEntityTypeId();
        } else {
            entityTypeId = showParameter.getFormId();
        }
        return entityTypeId;
    }

    /**
     * A null or 0 groupId reads the dates of the whole license. Any other id reads the detail row
     * for that group. Only the first row is used, and no row gives an empty map.
     */
    @Override
    public Map<String, Date> getGroupTimeRange(Long groupId) {
        Map<String, Date> result = new HashMap<String, Date>(2);
        if (null == groupId || groupId == 0) {
            final String sql = "select factivedate BEGINDATE,fexpdate ENDDATE from t_lic_license";
            result = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet rs) throws Exception {
                    Map<String, Date> resultMap = new HashMap<String, Date>(2);
                    if (rs.next()) {
                        // Dates are stored as text in "yyyy-MM-dd HH:mm:ss". A value in any other
                        // form makes parse throw out of the query. A new formatter is made per
                        // call because SimpleDateFormat is not thread safe.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String beginDateStr = rs.getString("BEGINDATE");
                        String endDateStr = rs.getString("ENDDATE");
                        resultMap.put("beginDate", sdf.parse(beginDateStr));
                        resultMap.put("expireDate", sdf.parse(endDateStr));
                    }
                    return resultMap;
                }
            });
        } else {
            final String sql = "SELECT ld.fbegindate BEGINDATE, ld.fenddate ENDDATE FROM T_LIC_LICENSEDETAIL ld INNER JOIN T_LIC_LICENSE l ON l.FID = ld.FID AND ld.fgroupid = " + groupId;
            result = DB.query(DBRoute.base, sql, new ResultSetHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet rs) throws Exception {
                    Map<String, Date> resultMap = new HashMap<String, Date>(2);
                    if (rs.next()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String beginDateStr = rs.getString("BEGINDATE");
                        String endDateStr = rs.getString("ENDDATE");
                        resultMap.put("beginDate", sdf.parse(beginDateStr));
                        resultMap.put("expireDate", sdf.parse(endDateStr));
                    }
                    return resultMap;
                }
            });
        }
        return result;
    }

    /**
     * Does nothing unless automatic assignment of all-user licenses is enabled and userIds is
     * non-empty. The assignment runs on a pool thread that carries the request context, so the
     * method returns before users are added.
     */
    @Override
    public void addUserAllUserLicGroup(List<Long> userIds) {
        if (!isEnableAutoAssignAllUserLic()) {
            return;
        }
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        logger.info("addUserAllUserLicGroup userIds- " + userIds);
        List<HashMap<String, Object>> alluserlicegroups = (List<HashMap<String, Object>>) getParameterFromCache("alluserlicegroup");
        // Each cached entry holds its group under "fbasedataid". The set drops repeated group ids.
        Set<Long> groupIdSet = new HashSet<Long>(2);
        for (HashMap<String, Object> group : alluserlicegroups) {
            Map<String, Object> groupInfo = (Map<String, Object>) group.get("fbasedataid");
            Long groupId = Long.valueOf(groupInfo.get("id").toString());
            groupIdSet.add(groupId);
        }
        AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, groupIdSet.toArray(new Long[]{}));
        ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", thread);
    }

    /**
     * Mode 1 is always single-org. Mode 4 is single-org only when "enablemultiorg" is an explicit
     * Boolean false. Null, an empty string, true or any other type leave it multi-org.
     */
    @Override
    public boolean isSingleOrgManageMode() {
        boolean isSingleOrgManageMode = false;
        int modeType = getModeType();
        if (modeType == 1) {
            isSingleOrgManageMode = true;
        } else if (modeType == 4) {
            Object enablemultiorg = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
            if (enablemultiorg == null
                    || (enablemultiorg instanceof String && StringUtils.isEmpty((String) enablemultiorg))) {
                isSingleOrgManageMode = false;
            } else if (enablemultiorg instanceof Boolean) {
                if (!((Boolean) enablemultiorg).booleanValue()) {
                    isSingleOrgManageMode = true;
                }
            }
        }
        return isSingleOrgManageMode;
    }

    @Override
    public List<LicenseError> addUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return UserLicGroupUtil.addUserGroupsById(userIds, groupIds, legalPersonID);
    }

    @Override
    public List<LicenseError> deleteUserGroupById(Set<Long> userIds, Set<Long> groupIds, Long legalPersonID) {
        return UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupIds, legalPersonID);
    }

    @Override
    public Map<Long, Integer> getUsedQuantityByGroups(List<Long> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isCtrlAmountLic = LicenseCache.isCtrlAmountIgnoreTime();
        boolean isPubTenantType = Boolean.parseBoolean(getPubTenantType());
        // Every requested group starts at 0, so groups missing from all licenses are still
        // reported. Duplicate ids keep one entry. A group listed under several licenses ends with
        // the assignedCount of the last one read.
        Map<Long, Integer> result = groupIds.stream().collect(Collectors.toMap(k -> k, v -> 0, (k, v) -> k));
        final DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license", "group, assignedCount", null);
        if (null == licenses || licenses.length == 0) {
            return result;
        }
        Set<Long> registerGroupSet = new HashSet<Long>(groupIds.size());
        for (DynamicObject license : licenses) {
            DynamicObjectCollection licensedetails = license.getDynamicObjectCollection("lic_licensedetail");
            for (DynamicObject licensedetail : licensedetails) {
                DynamicObject groupObj = licensedetail.getDynamicObject("group");
                Long groupId = groupObj.getLong("id");
                if (!groupIds.contains(groupId)) {
                    continue;
                }
                if (groupObj.getString("type").equals("1")) {
                    registerGroupSet.add(groupId);
                }
                int assignCount = licensedetail.getInt("assignedCount");
                result.put(groupId, assignCount);

            }
        }
        // Only in high availability mode are type "1" groups overwritten. The new counts come from
        // the relation engine, or from the current account when amount control or a public tenant
        // type is in effect.
        if (highAvailabilityMode) {
            if (!isCtrlAmountLic && !isPubTenantType) {
                result.putAll(LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList<>(registerGroupSet)));
            } else {
                result.putAll(LicenseGroupUtil.getCurAccountAssignByGroupIds(
                        registerGroupSet.stream().map(String::valueOf).collect(Collectors.toList())));
            }
        }
        return result;
    }

    @Override
    public Object getLicenseConfig() {
        Object obj = LicenseConfigHelper.getLicenseConfigImpl();
        return obj;
    }

    /**
     * A null groupNumber returns an empty list. Each license linked to the group becomes one map
     * of product fields.
     */
    @Override
    public List<Map<String, String>> getProdInfosByGroup(String groupNumber) {
        if (groupNumber == null)
            return Collections.EMPTY_LIST;

        List<Map<String, String>> productInfos = new ArrayList<Map<String, String>>(2);
        Map<Object, DynamicObject> loadFromCache = (Map<Object, DynamicObject>) BusinessDataServiceHelper
                .loadFromCache("lic_license",
                        "softwarename,type,prodinstcode,product,productno,softwarecode,expdate,productversion,prodid",
                        new QFilter[]{new QFilter("lic_licensedetail.group.number", "=", groupNumber)});
        Iterator<Entry<Object, DynamicObject>> iterator = loadFromCache.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<Object, DynamicObject> entry = iterator.next();
            DynamicObject dynamicObject = entry.getValue();
            Map<String, String> productInfo = new HashMap<String, String>(16);

            productInfo.put("prodInstCode", dynamicObject.getString("prodinstcode"));
            String softwareName = dynamicObject.getString("softwarename");
            productInfo.put("softwarename", softwareName);

            productInfo.put("productID", dynamicObject.getString("product"));
            productInfo.put("productNo", dynamicObject.getString("productno"));
            productInfo.put("softwareCode", dynamicObject.getString("softwarecode"));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expDate = dynamicObject.getDate("expdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(expDate);

            productInfo.put("expdate", sdf.format(dynamicObject.getDate("expdate")));
            // An expiry year of 2099 or later is shown as the localized "unlimited" text. The raw
            // date is still kept under "expdate".
            if (calendar.get(Calendar.YEAR) < 2099) {
                productInfo.put("expdateDes", sdf.format(dynamicObject.getDate("expdate")));
            } else {
                productInfo.put("expdateDes", ResManager.loadKDString("不限", "LicenseServiceImpl_129",
                        "bos-mservice-license", new Object[0]));
            }

            productInfo.put("type", dynamicObject.getString("type"));

            String prodVer = dynamicObject.getString("productversion");
            productInfo.put("productversion", prodVer);

            String productName = ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license",
                    new Object[0]);
            // Licenses whose software name starts with this prefix get a different product name.
            // All others get the default name.
            if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                productName = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license",
                        new Object[0]);
            }
            productInfo.put("productName", productName);

            String productId = "";
            if (softwareName.equals("kingdee cloud 5.0 for education")) {
                productId = "1I6COPY94UBO";
            }
            // A linked prodid always overrides the fixed id set for the education software name.
            DynamicObject product = dynamicObject.getDynamicObject("prodid");
            if (product != null) {
                productId = product.getPkValue().toString();
            }
            productInfo.put("prodid", productId);

            productInfos.add(productInfo);
        }
        return productInfos;
    }

    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    private boolean isLicenseGroupUDD(Long groupID) {
        // 分组总数为 999999 表示不限数量
        return 999999 == getTotalNumber(groupID);
    }

    @Override
    public boolean isIsv(String entityTypeId) {
        // A blank id is never ISV. When no form meta matches, an empty isv value is passed on.
        if (StringUtils.isBlank(entityTypeId)) {
            return false;
        }
        String isv = "";
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isv",
                new QFilter[]{new QFilter("number", "=", entityTypeId)});
        if (formMeta != null) {
            isv = formMeta.getString("isv");
        }
        return checkIsvProd(isv);
    }

    @Override
    public Map<Long, LicenseGroupInfo> getSubscribedGroupInfo(List<Long> groupIds) {
        Map<Long, LicenseGroupInfo> result = new HashMap<>(CollectionUtils.isEmpty(groupIds) ? 16 : groupIds.size());
        final DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license",
                "group,totalcount,assignedcount", null);
        if (null == licenses || licenses.length == 0) {
            return result;
        }
        Set<Long> registerGroupSet = new HashSet<>(result.size());
        String noLimitStr = ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license",
                new Object[0]);
        for (DynamicObject license : licenses) {
            DynamicObjectCollection licenseDetailDoc = license.getDynamicObjectCollection("lic_licensedetail");
            for (DynamicObject licenseDetailObj : licenseDetailDoc) {
                DynamicObject groupObj = licenseDetailObj.getDynamicObject("group");
                if (groupObj == null) {
                    continue;
                }
                Long groupId = groupObj.getLong("id");
                // A null or empty groupIds list returns every group found. Otherwise only the
                // requested ids are returned.
                if (!CollectionUtils.isEmpty(groupIds) && !groupIds.contains(groupId)) {
                    continue;
                }
                if (groupObj.getString("type").equals("1")) {
                    registerGroupSet.add(groupId);
                }
                LicenseGroupInfo licenseGroupInfo = result.computeIfAbsent(groupId, k -> new LicenseGroupInfo());
                licenseGroupInfo.setId(groupId);
                licenseGroupInfo.setName(groupObj.getLocaleString("name").getLocaleValue());
                licenseGroupInfo.setType(groupObj.getString("type"));

                long totalCount = 0;
                long assignCount = 0;
                long remainCount = 0;

                // Group 16 is counted differently. Its stored total is scaled by 10000 and its
                // usage is the message center success sum. For example, totalcount 3 and 12000
                // successes give total 30000 and remaining 18000. A null sum leaves usage at 0.
                if ("16".equals(String.valueOf(groupId))) {
                    long total = licenseDetailObj.getLong("totalcount");
                    totalCount = total * 10000;
                    SmsUsingQuantities smsUsingQuantitySummary = MessageCenterServiceHelper.getSmsUsingQuantitySummary();
                    Long successSum = smsUsingQuantitySummary.getSuccessSum();
                    if (null != successSum) {
                        assignCount = successSum;
                    }
                    remainCount = totalCount - assignCount;
                    if (remainCount < 0) {
                        remainCount = 0;
                    }
                } else {
                    totalCount = licenseDetailObj.getLong("totalcount");
                    assignCount = licenseDetailObj.getLong("assignedcount");
                    remainCount = totalCount - assignCount;
                    if (remainCount < 0) {
                        remainCount = 0;
                    }
                }
                licenseGroupInfo.setTotalCount(totalCount);
                licenseGroupInfo.setUsedCount(assignCount);
                licenseGroupInfo.setRemainCount(remainCount);

                // Only an exact total of 999999 is shown as unlimited. Group 16's scaled total is
                // a multiple of 10000, so it never matches.
                boolean isLicenseGroupUDD = 999999L == totalCount;
                licenseGroupInfo.setUDD(isLicenseGroupUDD);
                licenseGroupInfo.setTotalCountStr(isLicenseGroupUDD ? noLimitStr : "");
                licenseGroupInfo.setUsedCountStr(isLicenseGroupUDD ? "-" : "");
                licenseGroupInfo.setRemainCountStr(isLicenseGroupUDD ? noLimitStr : "");
            }
        }

        // Type "1" groups replace the detail's used and remaining counts with those from the user
        // relation engine. This happens here without the high availability condition used in
        // getUsedQuantityByGroups.
        Map<Long, Integer> groupId2AssignCount = LicenseUserRelEngine
                .getLicAllocateNumberByGroupIds(new ArrayList<>(registerGroupSet));
        for (Entry<Long, LicenseGroupInfo> entry : result.entrySet()) {
            Long groupID = entry.getKey();
            Integer assignCount = groupId2AssignCount.get(groupID);
            if (assignCount == null) {
                continue;
            }
            Long assignCountLong = Long.parseLong(String.valueOf(assignCount));
            LicenseGroupInfo licenseGroupInfo = entry.getValue();
            // Remaining is clamped at 0. For example, total 10 with 12 assigned gives 0, not -2.
            long remainCount = licenseGroupInfo.getTotalCount() - assignCountLong;
            if (remainCount < 0) {
                remainCount = 0;
            }
            licenseGroupInfo.setUsedCount(assignCountLong);
            licenseGroupInfo.setRemainCount(remainCount);
        }
        return result;
    }

}
