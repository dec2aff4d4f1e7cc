package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
	
	private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

	
	/**
	 *
	 * @return key is group id , value is group name
	 */
	public Map<Long, String> getHasBoughtLicGroup() {
		// Builds a map of group ID to name for groups whose license detail has a positive total
		// count. Names come from the zh_CN rows. Any exception is logged and whatever was
		// collected up to that point is returned.
		Map<Long, String> licenseGroup = new HashMap<>(32);
		String sql="SELECT g.FID ID, gl.fNAME NAME FROM T_LIC_GROUP g"
				+ " INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = 'zh_CN' )"
				+ " INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid"
				+ " WHERE ld.ftotalCount > 0";
		try(final DataSet dataSet= DB.queryDataSet("LicenseServiceImpl.getHasBoughtRegLicGroup", DBRoute.base, sql)) {
			while (dataSet.hasNext()){
				Row row= dataSet.next();
				Long licGroupId = row.getLong("ID");
				String licGroupName = row.getString("NAME");
				licenseGroup.put(licGroupId,licGroupName);
			}
			// 如果是1.0, 1.5, 0.1版本, 许可分组名称取V1版本的
			Map<String, String> info = this.getProductInfo();
			String productversion = info.get("productversion");
			if(productversion==null)
				return licenseGroup;
			
			// For product versions 0.1, 1.0 and 1.5, names are replaced by the V1 names. Only keys
			// present in the V1 map are replaced; the rest keep their zh_CN name.
			if(productversion.equals("0.1") || productversion.equals("1.0") ||
			   productversion.equals("1.5") ) {
				Map<String, String> licenseGroupV1 = LicenseGroupUtil.getLicenseGroupV1("1");
				for (Long key : licenseGroup.keySet()) {
					if(!licenseGroupV1.containsKey(key.toString()))
						continue;
					
					// Putting a value for a key that already exists is not a structural change, so
					// doing it while iterating keySet does not break the iteration.
					licenseGroup.put(key, licenseGroupV1.get(key.toString()));
                }
			}
			
		}catch (Exception e){
			logger.error("LicenseServiceImpl.getHasBoughtLicGroup method error" , e);
		}
		return licenseGroup;
	}

	public Set<String> getHasBoughtBizApp() {
		Map<Long, String> hasBoughtLicGroup = getHasBoughtLicGroup();
		QFilter filter=new QFilter("licgroup","in",hasBoughtLicGroup.keySet());
		DynamicObjectCollection bizAppCol = QueryServiceHelper.query("lic_appgroup", "bizapp", new QFilter[]{filter});
		if(bizAppCol==null||bizAppCol.isEmpty()) {
			return new HashSet<>(0);
		}
		Set<String> result=new HashSet<>(bizAppCol.size());
		for (DynamicObject bizAppObj : bizAppCol) {
			result.add(bizAppObj.getString("bizapp"));
		}
		
		return result;
	}


	public Set<String> getAvailableApps() {
		String cacheType = LicenseCacheMrg.getType4AvailableApp();
		// The cache key is per account, so tenants never share a result.
		String key = "AvailableApp" + RequestContext.get().getAccountId();
		
		String availableAppCacheStr = LicenseCacheMrg.getCache(cacheType, key);
		if(StringUtils.isNotBlank(availableAppCacheStr)) {
			return SerializationUtils.fromJsonString(availableAppCacheStr, Set.class);
		}

		DynamicObjectCollection appWhiteList = QueryServiceHelper.query("lic_appwhitelist", "bizapp", null);
		// With an empty whitelist the bought apps are returned directly and nothing is cached.
		// Only the whitelist-plus-bought union is stored.
		if(appWhiteList==null||appWhiteList.isEmpty()) {
			return getHasBoughtBizApp();
		}
		
		Set<String> result=new HashSet<>(appWhiteList.size());
		for (DynamicObject appObj : appWhiteList) {
			result.add(appObj.getString("bizapp"));
		}
		
		result.addAll(getHasBoughtBizApp());
		
		LicenseCacheMrg.putCache(cacheType, key, SerializationUtils.toJsonString(result));
		
		return result;
		
	}

	public int getRemainNumber(Object groupId) {
		logger.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
		if(groupId==null)
			return 0;
		
		// A null group yields 0. Any other value must have a toString that parses as a long.
		Long groupIdL = Long.valueOf(groupId.toString());
		Integer remainCount = 0;
		Map <Long,Integer> licAllocateNumberByGroupIds = null;
		
		boolean isCtrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
		if(!isCtrlAmountIgnoreTime) {
			List<Long> groupIds = Collections.singletonList(groupIdL);
			licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
			// When the amount is not controlled by time, remaining is the group total minus the
			// allocated count from the user-license engine.
			return this.getTotalNumber(groupId) - licAllocateNumberByGroupIds.get(groupIdL);
		}
		
		String sql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
		// If several detail rows match, the last row read wins.
		remainCount = DB.query(DBRoute.base,sql ,new Object[] {groupIdL},k ->{
			int remain = 0;
			while(k.next()) {
				remain = k.getInt("fremaincount");
			}
			return remain;
		});
		
		Integer need = DB.query(DBRoute.base
				, "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '2' "
				, new Object[] { groupIdL }
				, k -> {
					int count = 0;
					while (k.next()) {
						count = k.getInt("ucount");
					}
					return count;
				});
		
		// Users of this group with sync status '2' are also taken from the stored remainder, and
		// the result is floored at 0. For example, remain 10 with need 12 returns 0.
		if(remainCount - need >0 )
			return remainCount -need;
		
		return 0;
	}

	 
	public String getLicenseType() {
		// The isMC system property short-circuits everything, including the watermark.
		if(Boolean.getBoolean("isMC")) {
			return "";
		}
		//水印优先级最高
		String waterMark = getWaterMark();
		if(!StringUtils.isBlank(waterMark)) {
			return waterMark;
		}
		//教学版
		Map<String, String> productInfo = getProductInfo();
		if(productInfo!=null) {
			String softwareName = productInfo.get("softwarename");
			if("kingdee cloud 5.0 for education".equals(softwareName)) {
				return ResManager.loadKDString("教学版许可", "LicenseServiceImpl_130",
						"bos-mservice-license", new Object[0]);
			}
		}
		
		//普通
		return "";
	}

	private boolean isShowWatermark() {
		
		Map<String, String> cache = LicenseCache.getTempLicenseCache();
		String isTemLic = cache.get("isTemLic");
		String isShowWaterMark = cache.get("isShowWaterMark");
        if("1".equals(isTemLic) && StringUtils.isNotBlank(isShowWaterMark)
               && "0".equals(isShowWaterMark)) {
           return false; 
        }
        
        return "1".equals(isTemLic);
	}

	private String getWaterMark() {
		Map<String, String> cache = LicenseCache.getTempLicenseCache();
		String isShowWaterMark = cache.get("isShowWaterMark");
		// Returns no watermark when the flag is blank or "0", when the scene is blank, for PRD,
		// and for any unknown scene.
		if(StringUtils.isBlank(isShowWaterMark)||"0".equals(isShowWaterMark)) {
			return "";
		}
		String sceneType = cache.get("sceneType");
		if(StringUtils.isBlank(sceneType)) {
			return "";
		}
		String waterMark = "";
		switch (sceneType) {
		case "DEV":
			waterMark =ResManager.loadKDString("开发环境", "LicenseServiceImpl_148",
					"bos-mservice-license", new Object[0]);
			break;
		case "SIT":
			waterMark =ResManager.loadKDString("集成测试环境", "LicenseServiceImpl_149",
					"bos-mservice-license", new Object[0]);
			break;
		case "UAT":
			waterMark =ResManager.loadKDString("用户验收测试环境", "LicenseServiceImpl_150",
					"bos-mservice-license", new Object[0]);
			break;
		case "TEMP":
			waterMark =ResManager.loadKDString("临时许可", "LicenseServiceImpl_83",
					"bos-mservice-license", new Object[0]);
			break;
		case "PRD":
			waterMark ="";
			break;
		default:
			break;
		}
		return waterMark;
	}

	public Set<String> getLicenseModules() {
		return LicenseCache.getLicenseModules();
	}

	
	public LicenseCheckResult checkLicenseModules(String bizAppId) {
		logger.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + bizAppId);

		// Starts as unlicensed; only membership in the cached module set grants access.
		LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, "");
		
		Set<String> licenseModules = this.getLicenseModules();
		if (licenseModules != null && !licenseModules.isEmpty() && licenseModules.contains(bizAppId))
			result.setHasLicense(Boolean.TRUE);
		else {
			AppInfo appInfo = null;
			try {
				// The lowercase retry and both catches only affect the display name. If the app is
				// not found, the message falls back to the raw bizAppId.
				appInfo = AppMetadataCache.getAppInfo(bizAppId);
			} catch (Exception e) {
				try {
					appInfo = AppMetadataCache.getAppInfo(bizAppId.toLowerCase(Locale.ENGLISH));
				} catch (Exception e1) {
					logger.error("编码/ID为" + bizAppId + "的应用不存在。", e1);
				}
			}
			String appName = bizAppId;
			if (appInfo != null)
				appName = appInfo.getName().getLocaleValue();					
			
			result.setMsg(String.format(ResManager.loadKDString("无%1$s应用模块许可，请联系管理员。", "LicenseServiceImpl_119",
					"bos-mservice-license", new Object[0]), appName));
		}
		return result;

	}
	
	public void addAssignLog(LicenseAssignLog licenseAssignLog) {
		this.addAssignLogs(Collections.singletonList(licenseAssignLog));
	}
	
	@Override
	public void addAssignLogs(List<LicenseAssignLog> licenseAssignLogs) {
		if (null == licenseAssignLogs || licenseAssignLogs.isEmpty())
			return;
		
		MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "license_service");
		
		try {
			// Logs are published in chunks of one hundredth of the configured maximum. For
			// example, a maximum of 50000 gives 500 logs per publish.
			int maxMQPulishCount = LicenseUtil.getMaxMQPulishCount();
			//按配置的最大MQ大小分片发布日志
			int maxSize = maxMQPulishCount / 100;
			for (int i = 0; i < licenseAssignLogs.size(); i+= maxSize) {
			    int end = Math.min(licenseAssignLogs.size(), i + maxSize);
				List<LicenseAssignLog> subAssignLogs = licenseAssignLogs.subList(i, end);
				pub.publish(subAssignLogs);
			}
		} catch (Exception e) {
			logger.error("记录许可分配日志异常", e);
		} finally {
			pub.close();
		}
	}
	
	
	private static String getVerifyPubKey() {
 	   return EncryptUtil.getKey("LicenseConfigPublicKey_METADATA");
    }
	
	public String encrypt(String plaintext) {
		return LicenseConfigHelper.StringToEncryString(plaintext);
	}
	
	public String decrypt(String ciphertext) {
		return LicenseConfigHelper.EncryStringToString(ciphertext);
	}
	
	public Date getExpireDateByGroup(Long groupId) {
		return LicenseCache.getExpireDateByGroup(groupId);
	}
	
    
	public List<Map<String, Object>> getLicenseExpireNotice() {
		
		List<Map<String, Object>> msgs = new ArrayList<>(2);
		
		boolean isExpire = false;//是否到期
		
		RequestContext current = RequestContext.get();
		
		String langName = current.getLang().name();
		StringBuilder sql=new StringBuilder();
		sql.append("select tll.fexpdate expire_date, tlil.fname fname, tll.fproductid productId, tli.fid prodid , tli.fprodname prodname, tll.fproductversion prodver ");
		sql.append("from t_lic_license tll ");
		sql.append("left join t_lic_isvprod tli on tll.fprodid = tli.fid ");
		sql.append("left join t_lic_isvprod_l tlil on tli.fid = tlil.fid ");
		// The locale filter sits in the join condition, so a product with no name row in the
		// current language still appears, with fname null.
		sql.append(String.format(" and tlil.flocaleid = '%s' ", langName));
		// Ascending order means the last message belongs to the latest expiry date. The isExpire
		// check below depends on this.
		sql.append(" order by expire_date asc ");
		
		//判断有授权标记位
		boolean hasLic = false;
		
		try(final DataSet expireDataAndName= DB.queryDataSet("select_expire_date", DBRoute.basedata,
                sql.toString())) {
			
			while(expireDataAndName.hasNext()) {
				hasLic = true;
				Row row= expireDataAndName.next();
				Date expDate = row.getTimestamp("expire_date");
				String prodid = row.getString("prodid");
				String name = row.getString("fname");
				String version = row.getString("prodver");
				
				int toExpireDays = LicenseExpireUtil.differentDays(new Date(), expDate);
				// When the localized name is missing, the product's own name is used.
				addMsg(msgs, null == name ? row.getString("prodname") :  name, toExpireDays);
				
				//星瀚
				if("1I6COPY94UBO".equals(prodid) && Float.parseFloat(version) < 5.0f) {
					addMsg(msgs, ResManager.loadKDString("金蝶云·星瀚", "LicenseServiceImpl_127",
							"bos-mservice-license", new Object[0]), toExpireDays); 
				}
			}
			
		} catch (Exception e) {
			logger.error("GetLicenseExpireNotice throw Exception", e);
		}
		
		
		// Expired is true only when even the latest-expiring license has a negative day count.
		if(!CollectionUtils.isEmpty(msgs) && (Integer)msgs.get(msgs.size()-1).get("days")<0 ){
			isExpire=true;
		}
		
		// With no license rows, everyone gets a "not purchased" notice with days 0.
		if(!hasLic){
			Map<String,Object> result = new HashMap<>(3);
			result.put("msg", ResManager.loadKDString("未购买许可，请先购买许可并进行同步。", "LicenseServiceImpl_125",
					"bos-mservice-license", new Object[0]));
			result.put("overTime", false);
			result.put("days", 0);
			msgs.add(result);
		}
        
		// While licenses are still valid, notices are shown only to the administrator. Once
		// expired, they are returned to every user.
		if (!isExpire && hasLic) {
			AdminInfo administratorInfo = LicenseExpireUtil.getAdministratorInfo();
			if (null != administratorInfo && administratorInfo.getUserid().equals(current.getCurrUserId())) {
				return msgs;
			}else{
				return new ArrayList<>(2);
			}
		}
		
        return msgs;
	}
	
	private void addMsg(List<Map<String, Object>> msgs, String name, int expireDays) {
		Map<String, Object> result = new HashMap<>(3);
		
		// Below 0 means expired, 0 means today, and 1 to 30 means counting down. Beyond 30 days an
		// entry is still added, but without a "msg".
		if(expireDays < 0) {
			result.put("msg",  ResManager.loadKDString("%s许可已到期，请尽快购买。到期后，您仍可登录，但无法使用受许可控制的功能。",
					"LicenseServiceImpl_123",
					"bos-mservice-license", new Object[] {name}));
		} else if (expireDays == 0) {
			result.put("msg",  ResManager.loadKDString("%s许可今天到期，请及时续费。", 
					"LicenseServiceImpl_128",
					"bos-mservice-license", new Object[] {name}));
		} else if (expireDays <= 30) {
			result.put("msg", String.format(ResManager.loadKDString("%1$s许可还有%2$s天到期，请及时续费。",
					"LicenseServiceImpl_124",
					"bos-mservice-license", new Object[0]),
					name, expireDays));
		}
		result.put("overTime", true);
		result.put("days", expireDays);
		msgs.add(result);
	}
	
	/***
	 * 特性分组反写已分配数和剩余数
	 *  @param groupIdAndCount
	 */
	public boolean updateLicGroupAssignCount(Map<Long, Integer> groupIdAndCount){
		// Returns false for an empty map or on any error, and true once the save completes.
		if(CollectionUtils.isEmpty(groupIdAndCount))
			return false;
		
		logger.info("特性分组反写 groupIdAndCount : " + groupIdAndCount);
		
		try {
			// Loads every license with its details and writes back only detail rows of group type
			// "2" that appear in the map.
			DynamicObject[] load = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.assignedcount,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.group.type,lic_licensedetail.remaincount",null);
			for (DynamicObject dynamicObject : load) {
				DynamicObjectCollection licenseDetails = dynamicObject.getDynamicObjectCollection("lic_licensedetail");
				Iterator<DynamicObject> iterator = licenseDetails.iterator();
				while (iterator.hasNext()) {
					DynamicObject licenseDetail = iterator.next();
					Object groupType = licenseDetail.get("group.type");
					if(null!=groupType && "2".equals(groupType)){
						Long groupId = (Long) licenseDetail.get("group.id");
						Integer count = groupIdAndCount.get(groupId);
						Object total = licenseDetail.get("totalcount");
						// Groups missing from the map or with no total are left unchanged.
						if(null == count ||  null==total)
							continue;
						
						Integer totalcount= Integer.valueOf(total.toString());
						int remainCount = totalcount - count;//剩余数
						// Assigned is stored as given, even when it exceeds the total. In that
						// case the remainder is floored at 0 and a warning is logged.
						if (count > totalcount) {
							logger.warn("许可分组（id：" + groupId + "）已分配数大于总数" + total);
							remainCount = 0;
						}
						
						licenseDetail.set("assignedcount", count);
						licenseDetail.set("remaincount", remainCount);
					}
				}
			}
			// Saves all loaded licenses at once, including any that were not modified.
			SaveServiceHelper.save(load);

		}catch (Exception e){
			logger.error("反写许可详情出错" , e);
			return false;
		}
		return true;
	}

	


}
