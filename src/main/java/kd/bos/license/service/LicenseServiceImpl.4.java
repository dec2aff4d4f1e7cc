package kd.bos.license.service;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class LicenseServiceImpl implements ILicenseService{
    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);
    /**
     * Decides one module's license against module2ValidDate, whose keys must be upper case.
     * Returns "" when usable, otherwise a localized reason. Bounds are strict, so a period
     * starting exactly at now counts as not yet in effect.
     */
    private String checkModuleValid(String moduleNumber, String moduleName, Map<String, List<Date[]>> module2ValidDate, Date now) {
        List<Date[]> dates = module2ValidDate.get(moduleNumber.toUpperCase());
        if (CollectionUtils.isEmpty(dates)) {
            return String.format(ResManager.loadKDString("没有购买“%1$s”模块许可。", "LicenseServiceImpl_154", "bos-mservice-license"), moduleName);
        }
        // Periods are checked in list order. The first period that has a non-null begin or end
        // decides the result. Periods with both dates null are passed over, and if every period is
        // like that the result is "".
        for (Date[] date : dates) {
            Date beginDate = date[0];
            Date endDate = date[1];
            if (beginDate != null && endDate != null && beginDate.before(now) && endDate.after(now)) {
                return "";
            }
            if (beginDate != null && !beginDate.before(now)) {
                return String.format(ResManager.loadKDString("“%s”许可模块未生效。","LicenseServiceImpl_155", "bos-mservice-license"),moduleName);
            }
            if (endDate != null && !endDate.after(now)) {
                return String.format(ResManager.loadKDString("“%s”许可模块已过期。","LicenseServiceImpl_156", "bos-mservice-license"), moduleName);
            }
        }
        return "";
    }

    /**
     * Starts from a no-license result carrying the group name and switches it to licensed only
     * when every check passes.
     */
    private LicenseCheckResult checkGroupEffective(Long groupId){
        LicenseCheckResult result = new LicenseCheckResult(false, String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。","LicenseServiceImpl_144", "bos-mservice-license"), getGroupName(groupId.toString())));
        // 看门狗机制
        if(LicenseCache.isCircuitBreaker("group")) {
            // While the group circuit breaker is tripped, this generic message replaces the
            // per-group one, and no dates are read.
            result.setHasLicense(false);
            result.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license"));
            return result;
        }
        
        Date expdate = LicenseCache.getExpireDateByGroup(groupId);
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        if (beginDate == null || expdate == null) {
            return result;
        }
        int totalNumber = getTotalNumber(groupId);
        Date now = new Date();
        // All three must hold: begin before now, expiry after now and a positive total count. A
        // total of 0 denies the license even inside the date window.
        if (expdate.after(now) && beginDate.before(now) && totalNumber > 0) {
        	// In an OEM environment the cached license-file periods must also cover now. Outside
        	// OEM, this extra check is skipped.
        	if (!DevVerifyServiceHelper.isOEMEnv() || this.checkGroupLicFileEffective(groupId)) {
        		result.setHasLicense(true);
                result.setMsg("");
        	} 
        } 
        logger.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={}", result.getHasLicense(), result.getMsg(), groupId, beginDate, expdate, now, totalNumber);
        return result;
    }
    
    /**
     * Same rules as checkGroupEffective(Long), but it also writes check-log entries for bizAppId
     * and entityTypeId. Caller dates are used only when both are non-null. Otherwise both come
     * from the cache, so a caller's half pair is never mixed with a cached one.
     */
    private LicenseCheckResult checkGroupEffective(Long groupId, String groupName, String bizAppId, String entityTypeId, Date beginDate, Date expdate){
        LicenseCheckResult result = new LicenseCheckResult(false, String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。","LicenseServiceImpl_144", "bos-mservice-license"), groupName));
        if (beginDate == null || expdate == null) {
            beginDate = LicenseCache.getBeginDateByGroup(groupId);
            expdate = LicenseCache.getExpireDateByGroup(groupId);
        }
        if (beginDate == null || expdate == null) {
        	addLicenseCheckLog(bizAppId, entityTypeId, true, String.format(ResManager.loadKDString("租户未购买“%s”许可。","LicenseServiceImpl_152", "bos-mservice-license"),groupName),"info");
            return result;
        }
        int totalNumber = getTotalNumber(groupId);
        Date now = new Date();
        // Both flags are read against the same now as the main condition below, so the message
        // matches the decision.
        Boolean after = expdate.after(now);
        Boolean before = beginDate.before(now);
        if (expdate.after(now) && beginDate.before(now) && totalNumber > 0) {
        	if (!DevVerifyServiceHelper.isOEMEnv() || this.checkGroupLicFileEffective(groupId)) {
                result.setHasLicense(true);
                result.setMsg("");
        	}
        } else {
        	// The message stays empty when the window holds but the total is not positive, and
        	// when begin is after expiry. A log entry is still written in both cases.
        	String message = "";
        	if (!after && before) {
        		message = String.format(ResManager.loadKDString("“%s”许可已过期。","LicenseServiceImpl_158", "bos-mservice-license"),groupName);
        	} else if (after && !before) {
        		message = String.format(ResManager.loadKDString("“%s”许可未生效。","LicenseServiceImpl_157", "bos-mservice-license"),groupName);
        	}
        	addLicenseCheckLog(bizAppId, entityTypeId, true, message,"info");
        }
        logger.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={}", result.getHasLicense(), result.getMsg(), groupId, beginDate, expdate, now, totalNumber);
        return result;
    }

    /**
     * 分组缓存的许可文件有效期中，是否有一段包含当前时间
     */
    private boolean checkGroupLicFileEffective(Long groupId) {
    	
    	boolean res = false;
    	if (groupId == null) {
    		return res;
    	}
    	
    	List<Object[]> prodIdBeginDateEndDates = LicenseCache.getGroupLicFileValidDateCache(groupId);
        if (prodIdBeginDateEndDates != null && prodIdBeginDateEndDates.size() > 0) {
            Date now = new Date();
            for (Object[] prodIdBeginDateEndDate : prodIdBeginDateEndDates) {
                Object beginDate = prodIdBeginDateEndDate[0];
                Object endDate = prodIdBeginDateEndDate[1];
                logger.info("LicenseServiceImpl.checkGroupLicFileEffective:groupId={},beginDate={},endDate={}", groupId, beginDate, endDate);
                if (beginDate != null && endDate != null) {
    				if (((Date)beginDate).before(now) && ((Date)endDate).after(now)) {
    					res = true;
    					break;
    				}
                }
            }
            return res;
        }
        return res;
	}
	
    /**
     * An unknown group number denies the license with a prompt to buy it.
     */
    public LicenseCheckResult checkPerformGroup(String groupNumber) {
        QFilter groupNumberFilter = new QFilter("number", "=", groupNumber);
        QFilter[] filters = new QFilter[]{groupNumberFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("lic_group", "id", filters);
        if (dynamicObject == null) {
            logger.info("LicenseServiceImpl.checkPerformGroup:groupNumber=" + groupNumber);
            return new LicenseCheckResult(false, String.format(ResManager.loadKDString("请购买%1$s许可分组", "LicenseServiceImpl_51", "bos-mservice-license"), groupNumber));
        }
        Long groupId = dynamicObject.getLong("id");
        String productversion = getProductVersion();
        // With product version "1.0", a group whose id is not among the LicenseGroup keys is
        // allowed without any date check. The id is compared as its decimal string.
        if ("1.0".equals(productversion)) {
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null );
            if (!licenseGroup.containsKey(String.valueOf(groupId))) {
                return new LicenseCheckResult(true,"");
            }
        }
        return checkGroupEffective(groupId);
    }
    @Deprecated
    public LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID) {
        logger.info("LicenseServiceImpl.checkUserInBOSRunTimeGroup:userID=" + userID);
        LicenseCheckResult result = new LicenseCheckResult(false, ResManager.loadKDString("没有开发服务云分组许可，请联系管理员。", "LicenseServiceImpl_53", "bos-mservice-license"));
        String groupNumber= "CP_DEV";
        QFilter groupNumberFilter = new QFilter("number", "=", groupNumber);
        QFilter[] filters = new QFilter[]{groupNumberFilter};
        DynamicObject[] group= BusinessDataServiceHelper.load("lic_group", "id,type",filters);
        if(group == null || group.length<=0){
            return result;
        }
        try {
            Long groupID = Long.parseLong(group[0].getPkValue().toString());
            // Membership is checked first, and the group's date window only after that.
            if (!checkUserInGroup(userID, groupID).getHasLicense()) {
                return result;
            }
            return checkGroupEffective(groupID);
        }catch(NumberFormatException e){
            logger.error(e);
            return result;
        }
    }
    /**
     * Returns an empty map when there is no product. Otherwise it picks the first entry whose
     * prodid matches the current mode type, and falls back to the first entry.
     */
    public Map<String, String> getProductInfo() {
        List<Map<String, String>> productInfos = getProductInfos();
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap(0);
        }

        int modeType = this.getModeType();
        boolean isXk = false;
        // Mode types 2 and 4 select the third product id below. Every other mode selects the first
        // two.
        if (2 == modeType || 4 == modeType) {
            isXk = true;
        }
        for (Map<String, String> map : productInfos ) {
            String productId = map.get("prodid");
            if ("1I6CUBKTC4GZ".equals(productId) && !isXk) {
                return map;
            }
            if ("1I6COPY94UBO".equals(productId) && !isXk) {
                return map;
            }
            if ("2D3=SA5XL/93".equals(productId) && isXk) {
                return map;
            }
        }
        return productInfos.get(0);
    }

    public List<Map<String, String>> getProductInfos() {
        List<Map<String, String>> productInfos = new ArrayList(2);
        Map<String, String> productInfo = new HashMap(16);
        // Only a case-insensitive "true" enables this branch. Any other value leaves isMC false.
        String isMCStr = System.getProperty("isMC");
        boolean isMC = false;
        if(StringUtils.isNotBlank(isMCStr)){
            try {
                isMC = Boolean.parseBoolean(isMCStr);
            } catch(Exception e){
                logger.error("getProductInfo isMCStr = " + isMCStr);
            }
        }
        // This branch returns one fixed entry and reads no license rows.
        if(isMC){
            productInfo.put("productversion","0.1");
            productInfo.put("softwarename","kingdee eas nextcloud");
            productInfos.add(productInfo);
            return productInfos;
        }
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("lic_license", "softwarename,type,prodinstcode,product,productno,softwarecode,expdate,productversion,prodid,scenetype", new QFilter[]{new QFilter("industry", "=", "Standard")});
        for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            productInfo = new HashMap(16);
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
            // Dates in year 2099 or later are shown as the localized "unlimited" text. For
            // example, 2099-12-31 is shown that way, while 2098-06-30 is shown as the date.
            if (calendar.get(Calendar.YEAR) < 2099) {
                productInfo.put("expdateDes", sdf.format(dynamicObject.getDate("expdate")));
            } else {
                productInfo.put("expdateDes", ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license"));
            }
            productInfo.put("type", dynamicObject.getString("type"));

            String prodVer = dynamicObject.getString("productversion");
            productInfo.put("productversion", prodVer);
            String productName =ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license");
            if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                productName = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license");
            }
            productInfo.put("productName", productName);

            String productId = "";
            // This name-based id is only a default. A non-null prodid reference below overrides
            // it.
            if (softwareName.equals("kingdee cloud 5.0 for education")) {
                productId = "1I6COPY94UBO";
            }

            DynamicObject product = dynamicObject.getDynamicObject("prodid");
            if (product != null) {
                productId = product.getPkValue().toString();
                productInfo.put("productTag",product.getString("producttag"));
            }

            productInfo.put("prodid", productId);

            productInfo.put("sceneType", dynamicObject.getString("scenetype"));

                productInfos.add(productInfo);

            // For example, with productversion "4.0" and the matching id, two entries are returned
            // that differ only in prodid and productName.
            if (productId.equals("1I6COPY94UBO") && Float.parseFloat(prodVer) < 5.0F) {
                //版本低于5.0时，额外返回一份星瀚的产品信息
                Map<String, String> constellation = new HashMap(productInfo.size());
                // The copy is made after the original was added, so the two entries stay
                // independent maps.
                constellation.putAll(productInfo);
                constellation.put("prodid", "1I6CUBKTC4GY");
                constellation.put("productName", ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license"));
                productInfos.add(constellation);
            }
        }
        return productInfos;
    }

    public boolean isCosmic() {
        boolean isSingleOrgManageMode = isSingleOrgManageMode();
        return !isSingleOrgManageMode;
    }
    
    public LicenseCheckResult checkGroup(String groupNumber) {
        return checkPerformGroup(groupNumber);
    }
    
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID) {
        return checkGroup("PRO_FSS");
    }
    
    /**
     * Counts every row in the entity's table through its own DB route. An empty result counts as
     * 0.
     */
    public boolean checkEntityMaxData(String entityId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String tableName = type.getAlias();
        DBRoute route = new DBRoute(type.getDBRouteKey());
        String sql = "select COUNT(1) from " + tableName;
        Integer signText = (Integer) DB.query(route, sql, null, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs)
                    throws Exception {
                Integer info = Integer.valueOf(0);
                if (rs.next()) {
                    info = Integer.valueOf(rs.getInt(1));
                }
                return info;
            }
        });
        // Only more than 500 rows returns true, so exactly 500 gives false.
        return (signText.intValue() > 500);
    }
    
    public void deleteUserLic(Set<Long> userIDs) {
        deletePubCloudUserLic(userIDs);
    }
}
