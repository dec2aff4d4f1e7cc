package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
	private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

	@Override
	public LicenseCheckResult checkUserInGroup(Long userID, Long groupID, String bizAppId, String entityTypeId,
											   boolean writeCheckLog) {
		String groupName = getGroupName(String.valueOf(groupID));
		LicenseCheckResult checkResult = new LicenseCheckResult();

		// 1.0版本（非星空模式）中，id不大于10000且不在许可分组列表中的分组直接通过
		String productversion = getProductVersion();
		// On a 1.0 product outside mode types 2 and 4, a group id of at most 10000 that is absent
		// from the full license group list passes at once. This runs before the user id check, so
		// even a null user passes here.
		if ("1.0".equals(productversion) && getModeType() != 2 && getModeType() != 4 && Long.compare(groupID, 10000L) <= 0) {
			Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
			if (!licenseGroup.containsKey(String.valueOf(groupID))) {
				return new LicenseCheckResult(true, "");
			}
		}

		Boolean hasLicense = false;
		if (userID == null) {
			checkResult.setHasLicense(false);
			checkResult.setMsg(
					ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license"));
			return checkResult;
		}
		// 分组未配置起止日期，表示租户未购买该分组
		Date expdate = LicenseCache.getExpireDateByGroup(groupID);
		Date beginDate = LicenseCache.getBeginDateByGroup(groupID);
		// A group with no begin or end date counts as not bought. This log is written whatever
		// writeCheckLog says.
		if (beginDate == null || expdate == null) {
			addLicenseCheckLog(bizAppId, entityTypeId, true, String
					.format(ResManager.loadKDString("租户未购买“%s”许可。",
							"LicenseServiceImpl_152", "bos-mservice-license"), groupName),"info");
			checkResult.setHasLicense(false);
			checkResult.setMsg(String
					.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。",
							"LicenseServiceImpl_144", "bos-mservice-license"), groupName));
			return checkResult;
		}
		// Groups for which isLicenseGroupUDD holds count as held by every user, with no assignment
		// lookup.
		if (isLicenseGroupUDD(groupID)) {
			hasLicense = true;
		} else {
			List<Long> groupIds = new ArrayList<>(1);
			groupIds.add(groupID);
			Set<String> userLicenseGroups = LicenseCache.getUserLicenseGroups(userID, groupIds);
			if (userLicenseGroups != null && userLicenseGroups.contains(groupID.toString())) {
				hasLicense = true;
			} else {
				//该类分组无需给人员分配
				Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
				if (licenseGroup.containsKey(String.valueOf(groupID))) {
					hasLicense = true;
				}
			}
		}
		// Holding the group is not enough: its begin and expire dates still decide the result.
		if (hasLicense) {
			checkResult = checkGroupEffective(groupID, groupName, bizAppId, entityTypeId, beginDate,expdate);
		} else {
			addLicenseCheckLog(bizAppId, entityTypeId, writeCheckLog, String
					.format(ResManager.loadKDString("用户需要分配“%s”许可分组。",
							"LicenseServiceImpl_153", "bos-mservice-license"), groupName),"info");
			String msg = String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。",
					"LicenseServiceImpl_144", "bos-mservice-license"),
					groupName);
			checkResult.setMsg(msg);
		}
		logger.debug("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}",userID,groupID,checkResult.getHasLicense(),checkResult.getMsg());
		return checkResult;
	}

	// 获取分组名称
	private String getGroupName(String groupID) {
		String groupName;
		if ("13".equals(groupID)) {
			String productversion = getProductVersion();
			if ("1.0".equals(productversion) || "1.5".equals(productversion) || "0.1".equals(productversion)) {
				return ResManager.loadKDString("开发服务云分组",
						"LicenseServiceImpl_46", "bos-mservice-license");
			}
		}
		// The group name is taken from the license group map first, then from lic_group, then from
		// a generic default.
		groupName = LicenseGroupUtil.getLicenseGroup(null).get(groupID);
		if (StringUtils.isBlank(groupName)) {
			// 非现有分组从数据库中查找
			DynamicObject[] load = BusinessDataServiceHelper.load("lic_group", "name",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(groupID)) });
			if (load != null && load.length > 0) {
				groupName = load[0].getLocaleString("name").getLocaleValue();
			} else {
				// 未找到对应分组的名称，使用默认名
				groupName = ResManager.loadKDString("分组",
						"LicenseServiceImpl_47", "bos-mservice-license");
			}
		}
		return groupName;
	}

	/**
	 * 获取产品版本号，取不到时星空模式默认2.1，否则默认7.0；0.1、1.0、1.5统一返回1.0
	 */
	@Override
	public String getProductVersion() {
		Map<String, String> productInfo = getProductInfo();
		int modeType = getModeType();
		boolean isXk = false;//默认不是星空模式
		if (2 == modeType || 4 == modeType)
			isXk = true;
		// With no product info or version, mode types 2 and 4 default to "2.1" and all others to
		// "7.0".
		if (productInfo == null) {
			return isXk ? "2.1" : "7.0";
		}
		String productversion = productInfo.get("productversion");
		if (productversion == null) {
			return isXk ? "2.1" : "7.0";
		}
		// Because 0.1, 1.0 and 1.5 all come back as "1.0", callers compare only against "1.0".
		switch (productversion) {
		case "0.1":
		case "1.0":
		case "1.5":
			return "1.0";
		default:
			return productversion;
		}
	}

	@Override
	public Long getGroupByHomeCard(String cardID) {
		return 0L;
	}

	@Override
	public Long getGroupByAppCard(String cardID) {
		return 0L;
	}

	@Override
	public Long getGroupByMenu(String menuID) {
		return 0l;
	}

	@Override
	public LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID) {
		return checkByAppAndBizObj(bizAppID, bizObjID, userID, Boolean.FALSE);
	}
    private boolean anyGroupEffective( List<Long> registerGroupIds){
		// An empty list counts as no group being effective.
		if(registerGroupIds.size()==0){
			return false;
		}

		logger.info("LicenseServiceImpl.anyGroupEffective registerGroupIds={}", registerGroupIds);
		for(Long registerGroupId:registerGroupIds){
              LicenseCheckResult licenseCheckResult=checkGroupEffective(registerGroupId);
              if(licenseCheckResult.getHasLicense()){
				  return true;
			  }
		}
		return false;

	}
	public void addLog(RegisterUserLog regUserLog) {
		if (null == regUserLog) {
			return;
		}
		// Failures are logged and swallowed, so writing the log never breaks the caller.
		try {
			DynamicObject appLogObj = BusinessDataServiceHelper.newDynamicObject("lic_reguserlog");
			logger.info("opname:" + regUserLog.getOptName() + "," + "opdescription" + ":" + regUserLog.getOpDescription()
					+ "," + "optime" + ":" + regUserLog.getOpTime() + "," + "user" + ":" + regUserLog.getUserID());
			appLogObj.set("opname", regUserLog.getOptName());
			appLogObj.set("opdescription", regUserLog.getOpDescription());
			appLogObj.set("optime", regUserLog.getOpTime());
			appLogObj.set("user", regUserLog.getUserID());
			DynamicObject[] dataEntities = new DynamicObject[] { appLogObj };
			SaveServiceHelper.save(dataEntities);
		} catch (Exception e) {
			logger.error("LicenseServiceHelper.addLog error.", e);
		}
	}

	// 将注册同步日志发布到mq队列
	@Override
	public void addLicSyncLog(LicenseSyncLog log) {
		if (null == log) {
			logger.info("LicenseServiceImpl: null LicenseSyncLog do not publish");
			return;
		}

		try {
			List<LicenseSyncDetailLog> detailLogs = log.getLogs();
			// Sync logs without detail entries are not published.
			if (detailLogs == null || detailLogs.isEmpty()) {
				return;
			}

			MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "license_service");
			// The publisher is closed even when publishing throws; any exception is only logged.
			try {
				pub.publish(log);
			} finally {
				pub.close();
			}

			logger.info("LicenseServiceImpl: publish a LicenseSyncLog to mq");
		} catch (Exception e) {
			logger.error("LicenseServiceImpl.addLicSyncLog error.", e);
		}
	}
	/**
	 * 按应用和业务对象校验许可
	 *
	 * @param bizAppID
	 *            AppId
	 * @param bizObjID
	 *            实体Id
	 * @param userID
	 *            用户id
	 * @param isIsvProd
	 *            是否按第三方插件产品校验
	 * @return 校验结果
	 */
	private LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID, Boolean isIsvProd)
	{
		LicenseCheckResult checkResult = new LicenseCheckResult();
		if (bizAppID == null || bizObjID == null) {
			checkResult.setHasLicense(false);
			checkResult.setMsg(ResManager.loadKDString("验证不通过，请联系管理员",
					"LicenseServiceImpl_48", "bos-mservice-license"));
			return checkResult;
		}

		// While the "ctrl" circuit breaker is open, a blank cache version denies every check
		// before any group is looked up.
		if(LicenseCache.isCircuitBreaker("ctrl")){
			String redisVersion = LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup());
			if(StringUtils.isBlank(redisVersion)){
				checkResult
						.setHasLicense(false);
				checkResult.setMsg(
						ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license"));
				return checkResult;
			}
		}

		LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppID, bizObjID);
		Set<Long> curVersionGroups= licenseGroupCtrl.getCurVersionGroups();
		Set<Long> latestVersionGroups =  licenseGroupCtrl.getLatestVersionGroups();//最新版本管控分组
		Set<String> modules = licenseGroupCtrl.getModules();
		logger.info("LicenseServiceImpl.checkByAppAndBizObj:bizAppID={},bizObjID={},userID={},isIsvProd={},curVerGroupId={},latestVersionGroups={},modules={}",
				bizAppID,bizObjID,userID,isIsvProd,curVersionGroups,latestVersionGroups,modules);
		// With no control groups, the check is retried once under the app that owns the form if
		// that differs from the given app. ISV product checks then fall back to the standard
		// runtime license; otherwise the check passes.
		if(curVersionGroups.isEmpty()&&latestVersionGroups.isEmpty()){

			String appId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);

			if (!bizAppID.equals(appId)) {
				return checkByAppAndBizObj(appId, bizObjID, userID, isIsvProd);
			}else{
				if(isIsvProd){

					return checkStandardBOSRunTimeLicense(userID, bizAppID, bizObjID);
				}
			}
			checkResult.setHasLicense(true);
			checkResult.setMsg(ResManager.loadKDString("该应用没有分组,验证通过",
					"LicenseServiceImpl_49", "bos-mservice-license"));

			// 灰度投放，跟据用户组校验许可
			LicenseCheckResult licenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
			// The gray release result replaces the pass only when it is non-null and denies. A
			// null result or a granting result keeps the pass.
			if (null != licenseCheckResult && licenseCheckResult.getHasLicense() || null == licenseCheckResult)
				return checkResult;
			return licenseCheckResult;

		}
		String version = getProductVersion();
		String moduleName = null;
		// Module names are de-duplicated, quoted and joined with "/". For example, modules mapping
		// to X, X and Y give “X”/“Y”. The app name is used when no name resolves or the lookup
		// throws.
		if (modules != null && modules.size() > 0){
			try {
				Map<String, String> allLicenseModuleName = LicenseModuleUtil.getAllLicenseModuleName();
				StringBuilder moduleNameSB = new StringBuilder();
				Set<String> moduleNames = new HashSet<>(modules.size());
				for (String module : modules) {
					String name = allLicenseModuleName.get(module);
					if(StringUtils.isBlank(name)){
						continue;
					}

					if(moduleNames.add(name)){
						if (moduleNameSB.length() > 0) {
							moduleNameSB.append("/");
						}
						moduleNameSB.append(String.format("“%s”", name));
					}
				}
				moduleName = moduleNameSB.toString();
				if(moduleNameSB.length() == 0){
					moduleName = getAppName(bizAppID);
				}
			} catch (Exception e) {
				logger.error("getModuleNmae error.", e);
				moduleName = getAppName(bizAppID);
			}
		}else{
			moduleName = getAppName(bizAppID);
		}

		Map<String, String> licenseGroupMap = LicenseGroupUtil.getLicenseGroup(null);
			Set<String> licenseModules = LicenseCache.getLicenseModules();
		StringJoiner groupNameSJ=new StringJoiner("/");
		boolean isRegGroupCtrl=false;//是否校验了注册分组
		boolean isLatestVerCtrl=false;//是否最新版本的单据控制
		int modeType = getModeType();
		// The ISV's mapped control version, when present, replaces this default.
		float moduleCtrlVer=4f;//默认从4.0控制
		String isv = null;
		DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","number,isv",new QFilter[] { new QFilter("number", "=", bizObjID) });
		if(formMeta!=null){
			isv=formMeta.getString("isv");
			Float ver=kingdeeISVMap.get(isv);
			if(ver != null)moduleCtrlVer = ver;
		}
		Set<Long> groupIds=new HashSet<>(4);
		// The current and latest-version groups are merged. Any latest-version group switches on
		// latest-version control for the denial rules below.
		if(!curVersionGroups.isEmpty()){
			groupIds.addAll(curVersionGroups);
		}
		if(!latestVersionGroups.isEmpty()){
			groupIds.addAll(latestVersionGroups);
			isLatestVerCtrl=true;
		}
		List<Long> registerGroupIds=new ArrayList<>(groupIds.size());
		for (Long groupId : groupIds) {
			DynamicObject group = LicenseCache.getGroupByID(groupId);
			String groupName=licenseGroupMap.get(groupId.toString());
			if(StringUtils.isBlank(groupName)){
				groupName=group.getString("name");
			}
			groupNameSJ.add(String.format("“%s”",groupName));
			Object type = group.get("type");

			// Type "2" groups are checked only against their validity window, never against the
			// user.
			if("2".equals(String.valueOf(type))){

				checkResult=checkGroupEffective(groupId,groupName,bizAppID,bizObjID,null,null);

			}else{
				try{
					isRegGroupCtrl=true;
					checkResult = checkUserInGroup(userID, groupId,bizAppID,bizObjID,true);
					registerGroupIds.add(groupId);
					if(checkResult.getHasLicense()){
						if(!isIsvProd){
							// When the product version is below the control version in mode type
							// 3, the module check is skipped. The group alone grants access unless
							// latest-version groups are involved, in which case access is denied.
							// For example, version "3.0" against the default 4.0 with a
							// latest-version group gives a denial.
							if (!(Float.parseFloat(version) >= moduleCtrlVer) && modeType == 3) {
								if (isLatestVerCtrl) {
									checkResult.setHasLicense(Boolean.FALSE);
									checkResult.setMsg(String.format(ResManager.loadKDString("没有%1$s模块许可，请联系管理员。",
											"LicenseServiceImpl_145", "bos-mservice-license"), moduleName));
								}
							} else {
								licenseModuleCheck(modules, licenseModules, checkResult, moduleName, bizAppID, bizObjID);
							}
						}else{
							//第三方插件产品许可校验
							String type4IsvBizObjProd = LicenseCacheMrg.getType4IsvBizObjProd();
							String prod = LicenseCacheMrg.getCache(type4IsvBizObjProd, bizObjID);
							// ISV products get a module check only when both a product and a
							// control version are cached for the form, and the product version
							// reaches that control version.
							if(LicenseCacheMrg.isData(prod)){
								String type4ModuleCtrlVersion = LicenseCacheMrg.getType4ModuleCtrlVersion();
								String  key=isv +"-"+prod;
								String ver = LicenseCacheMrg.getCache(type4ModuleCtrlVersion, key);
								logger.info("type4ModuleCtrlVersion key " +key +" ver " + ver);
								if(LicenseCacheMrg.isData(ver)){
									moduleCtrlVer = Float.parseFloat(ver);
									if (Float.parseFloat(version) >= moduleCtrlVer){
										licenseModuleCheck(modules, licenseModules, checkResult, moduleName, bizAppID, bizObjID);
									}
								}
							}
						}
					}
					if(!checkResult.getHasLicense()){
						writeLog(bizAppID,bizObjID,checkResult.getMsg());
					}
				}catch (NumberFormatException e){
					logger.error(e);
				}
			}
			// The first group that grants a license returns at once, carrying the ids of all
			// control groups.
			if(checkResult.getHasLicense()){
				checkResult.setGroupIDs(groupIds);
				return checkResult;
			}
		}
		// 注册分组都不在有效期内时，再按灰度投放校验
		if (!anyGroupEffective(registerGroupIds)) {
			// 灰度投放，跟据用户组校验许可
			LicenseCheckResult licenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
			if (null != licenseCheckResult && licenseCheckResult.getHasLicense())
				return licenseCheckResult;
		}
		checkResult.setHasLicense(false);
		String message="";
		// 校验了注册分组且按模块管控时，提示缺少的分组和模块
		if(isRegGroupCtrl && ((Float.parseFloat(version) >= moduleCtrlVer) || modeType == 2 || modeType==4 || isLatestVerCtrl)) {
			//1、 未购买管控模块 2、未购买在有效期内的该模块
			message = String.format(ResManager.loadKDString("没有%1s中%2s模块许可，请联系管理员。",
					"LicenseServiceImpl_114", "bos-mservice-license"),groupNameSJ.toString(),moduleName);
		}else{
			message = String.format(ResManager.loadKDString("没有%1s许可，请联系管理员。",
					"LicenseServiceImpl_115", "bos-mservice-license"),groupNameSJ.toString());
		}
		checkResult.setMsg(message);
		checkResult.setGroupIDs(groupIds);
		return checkResult;
	}

	/**
	 * Returns an empty string when the app cannot be resolved.
	 */
	private static String getAppName(String bizAppID) {
		String appName = "";
		try {
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppID);
			appName = appInfo.getName().getLocaleValue();
		} catch (Exception e) {
			logger.error("cannot find app which id is " + bizAppID, e);
		}
		return appName;
	}

	/**
	 * 模块验证
	 *
	 * @param ctrlModulesNumbers
	 *            管控模块编码
	 * @param buyModulesNumbers
	 *            租户购买模块集合
	 * @param checkResult
	 *            校验结果
	 */
	private void licenseModuleCheck(Set<String> ctrlModulesNumbers, Set<String> buyModulesNumbers,
			LicenseCheckResult checkResult, String moduleNames ,String bizAppID, String bizObjID) {
		// 有被租户购买的模块
		boolean hasBuyModule = false;
		// 有在有效期内的模块
		boolean moduleValid = false;
		Date now = new Date();
		Map<String, String> moduleNumber2Name = LicenseModuleUtil.getAllLicenseModuleName();
		String moduleName;
		// A pass needs at least one control module that was bought and is in its validity window,
		// and the loop stops at the first such module. This method only ever denies, and an empty
		// module set is treated as nothing bought.
		for (String ctrlModuleNumber : ctrlModulesNumbers) {
			moduleName = moduleNumber2Name.get(ctrlModuleNumber);
			if (!buyModulesNumbers.contains(ctrlModuleNumber)) {
				addLicenseCheckLog(bizAppID, bizObjID, true, String
						.format(ResManager.loadKDString("没有购买“%1$s”模块许可。",
								"LicenseServiceImpl_154", "bos-mservice-license"), moduleName), "info");
				continue;
			}
			hasBuyModule = true;

			Map<String, List<Date[]>> module2ValidDate = LicenseCache.getLicenseModuleValidDateCache();
			String msg = checkModuleValid(ctrlModuleNumber, moduleName, module2ValidDate, now);
			if (StringUtils.isBlank(msg)) {
				moduleValid = true;
				//不需要继续写日志
				break;
			} else {
				addLicenseCheckLog(bizAppID, bizObjID, true, msg, "info");
			}
		}
		if (!hasBuyModule) {
			checkResult.setHasLicense(false);
			String msg= String.format(ResManager.loadKDString("没有%1$s模块许可，请联系管理员。",
					"LicenseServiceImpl_145", "bos-mservice-license"), moduleNames);
			checkResult.setMsg(msg);
			logger.info(msg);
			return;
		}else if(!moduleValid) {
			checkResult.setHasLicense(false);
			String msg= String.format(ResManager.loadKDString("%1$s模块许可不在有效期，请联系管理员。",
					"LicenseServiceImpl_147", "bos-mservice-license"), moduleNames);
			checkResult.setMsg(msg);
			logger.info(msg);
		}

	}

}
