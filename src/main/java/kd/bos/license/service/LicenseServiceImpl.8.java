package kd.bos.license.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseCheckLogDetail;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * License checks run before a form is shown: the per-entity check returns a LicenseCheckResult,
 * and the form-level check writes its denial into the caller's result map.
 */
public class LicenseServiceImpl implements ILicenseService{
    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);
    /**
     * App ids for which users of type "3" skip the 39/40 and 13 checks in checkLicenseV2.
     */
    private static List<String> ignoreAppIds = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+"
    		, "1QZXQ1QM0RHJ","1QZWXGSDUB/A");
	@Override
	public LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId) {
		LicenseCheckResult checkResult = null;
		String isv = "";
		DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta",
                "number,isv", new QFilter[] { new QFilter("number", "=", entityTypeId) });
		if(formMeta != null) {
			isv = formMeta.getString("isv");
		}
		// 校验元数据签名，仅记录日志
		if("kingdee".equals(isv)) {
			// The signature check only logs. A missing or invalid signature, or any exception
			// while verifying, never changes the license result.
			try {
				String md5Data = RSAUtil.getMD5Checksum(isv + entityTypeId);
				DynamicObject metaSignObj = BusinessDataServiceHelper.loadSingleFromCache("bos_metasign", "sign",
					 new QFilter[] { new QFilter("number", "=", entityTypeId) });
				if(metaSignObj == null) {
					logger.info("entityTypeId:" + entityTypeId + "找不到签名信息。");
				}else {
					String sign = metaSignObj.getString("sign");
					if(!verify(md5Data, getVerifyPubKey(), sign)) {
						logger.info("entityTypeId:" + entityTypeId + "签名验证失败。");
					}
				}
			}catch(Exception e) {
				logger.error("LicenseServiceImpl.checkLicenseRight verify error.", e);
			}
		}
		// An isv found in kingdeeISVMap goes straight to the app and business-object check. Any
		// other isv takes the custom-form path below.
		if(!kingdeeISVMap.containsKey(isv)) {
			logger.info("checkLicenseRight isCustomForm:" + entityTypeId);
			if(DevVerifyServiceHelper.isOEMEnv()) {
				checkResult = checkAppEntityInLicenseCtrl(bizAppId, entityTypeId);
				boolean buyLicGroup = checkBuyLicenseGroup(13L);
				// 资源控制校验不通过且未购买许可组13时，直接返回资源控制的校验结果
				if(checkResult.getHasLicense() || buyLicGroup) {
					boolean isIsvPord = checkIsvProd(isv);
					if(isIsvPord) {
						checkResult = checkIsvProdLicense(userId, bizAppId, entityTypeId);
					} else {
						checkResult =  checkStandardBOSRunTimeLicense(userId, bizAppId, entityTypeId);
					}
				}
			}else {
				boolean isIsvPord = checkIsvProd(isv);
				if(isIsvPord) {
					checkResult = checkIsvProdLicense(userId, bizAppId, entityTypeId);
				} else {
					checkResult =  checkStandardBOSRunTimeLicense(userId, bizAppId, entityTypeId);
				}
			}
		}else {
			checkResult = this.checkByAppAndBizObj(bizAppId, entityTypeId, userId);
		}
		return checkResult;
	}
	/**
     * 记录校验日志
     */
    private void addLicenseCheckLog(String bizAppId, String entityTypeId, boolean writeCheckLog, String message, String logLevel) {
        if (writeCheckLog && LicenseUtil.showCheckLogForm()) {
            // If no log was created for this user and entity in the current thread, the message
            // goes to the logger instead and nothing is collected for the notice page.
            LicenseCheckLog licenseCheckLog = (LicenseCheckLog)ThreadCache.get(String.format("%s_%s", RequestContext.get().getCurrUserId(), entityTypeId));
            if (licenseCheckLog == null) {
                logger.info("LicenseServiceImpl#addLicenseCheckLog:bizAppId={},entityTypeId={},message={},logLevel={}", new Object[]{bizAppId, entityTypeId, message, logLevel});
                return;
            }
            licenseCheckLog.addLog(message, logLevel);
        }

    }
	
	@Override
	public void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret) {
		Long userId = RequestContext.get().getCurrUserId();
		String appId = formShowParameter.getCheckRightAppId();
		String entityTypeId = getEntityTypeId(formShowParameter);
		String formId = formShowParameter.getFormId();
		// 记录每次弹出页面的业务对象标识和功能标识
		logger.info("checkLicenseRight:userId=" + userId + ",appId=" + appId + ",entityTypeId=" + entityTypeId + ",formId=" + formId);

		FormShowParameter parentShowParameter = SessionManager.getCurrent().getFormShowParameter(formShowParameter.getParentPageId());

		// list f7弹层不校验
		List<String> f7List = Arrays.asList("bos_listf7", "bos_treelistf7", "bos_templatetreelistf7", "bos_moblistf7", "bos_mobtreelistf7", "bos_customlistf7");
		if (f7List.contains(formId)) {
		    return;
        }
		// 首页自定义卡片不校验
        if (isCustomCardInHomePage(formShowParameter, parentShowParameter, entityTypeId)) {
		    return;
        }
		// 排除不校验的entityTypeId
        if (isIgnoreLicense(formShowParameter, parentShowParameter, entityTypeId, 0)) {
            logger.debug("checkLicenseRight#isIgnoreLicense");
            return;
        }

		String bizAppId =null;
		if(StringUtils.isBlank(appId)) {
			FormConfig fc = FormMetadataCache.getFormConfig(entityTypeId);
			if(StringUtils.isBlank(fc.getBizAppNumber())) {
				bizAppId =  BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
			}else {
				bizAppId =  BizAppServiceHelp.getAppIdByAppNumber(fc.getBizAppNumber());
			}
		}else {
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			bizAppId =  app.getId();
		}
		
		LicenseCheckResult checkResult = null;
		boolean hasLicenseRight = true;
		
		// 灰度分组中的元数据不校验
		Map<String,String> map = GrayStrategy.getUserAppGroup(String.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getAccountId());
    	// The gray lookup is keyed by the raw appId, not the resolved bizAppId. A gray-listed
    	// entity returns before any check log is created.
    	if(map.containsKey(appId)) {
    		String appgroup = map.get(appId);
    		MetaGrayService mgs = new MetaGrayService();
    		List<MetaGrayInfo> list = mgs.getGrayInfoByGroup(appgroup);
    		if(!CollectionUtils.isEmpty(list)) {
    			for(MetaGrayInfo mg : list) {
    				if(entityTypeId.equals(mg.getNumber())) {
    					return;
    				}
    			}
    		}
    	}
		
		// The log must be created under the key "<userId>_<entityTypeId>" before any check runs.
		// addLicenseCheckLog, buildCancelFormShowParameter and saveLicenseCheckLog all look it up
		// by that key, so user 100 opening entity "x" shares the entry "100_x".
		LicenseCheckLog licenseCheckLog = (LicenseCheckLog)ThreadCache.get(String.format("%s_%s", RequestContext.get().getCurrUserId(), entityTypeId), () -> {
		    return new LicenseCheckLog();
        });
		licenseCheckLog.setBizAppId(bizAppId);
		licenseCheckLog.setBizObjId(entityTypeId);
		if(formShowParameter instanceof MobileBillShowParameter || formShowParameter instanceof MobileListShowParameter || formShowParameter instanceof MobileFormShowParameter) {
			// 先校验移动端页面
			checkResult = checkLicenseRight(userId, bizAppId, formId);
		}
		// 移动端结果为空或没有许可组时，再校验entityTypeId
		if(checkResult == null || checkResult.getGroupIDs().isEmpty()) {
			checkResult = checkLicenseRight(userId, bizAppId, entityTypeId);
		}
		// A null result leaves hasLicenseRight true, so the form opens.
		if(checkResult != null) {
			hasLicenseRight = checkResult.getHasLicense();
		}
		if(!hasLicenseRight) {
			ret.put("cancel", Boolean.TRUE);
			ret.put("errorCode", ErrorPageCode.ERROR_403);
			
			if(checkResult != null) {
				ret.put("cancelMessage", checkResult.getMsg());
				if (LicenseUtil.showCheckLogForm()) {
                    // Building the notice page also saves the check log and puts its generated id
                    // into the page parameters. This only happens when the check-log form is
                    // enabled.
                    FormShowParameter licCheckLogShowParam = buildCancelFormShowParameter(bizAppId, entityTypeId, checkResult);
                    ret.put("cancelFormShowParameter", licCheckLogShowParam.toString());
                }
			}else {
				ret.put("cancelMessage", "");
			}
		}
	}

    /**
     * 构建校验失败后的提示页面
     */
    private FormShowParameter buildCancelFormShowParameter(String bizAppId, String entityTypeId, LicenseCheckResult checkResult) {
        FormShowParameter licCheckLogShowParam = new FormShowParameter();
        licCheckLogShowParam.setFormId("lic_licchecknotice");
        licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
        LicenseCheckLog licenseCheckLog = (LicenseCheckLog)ThreadCache.get(String.format("%s_%s", RequestContext.get().getCurrUserId(), entityTypeId));
        List<String> messages = new ArrayList<>();
        if (licenseCheckLog != null && licenseCheckLog.getLogs().size() > 0) {
            Set<LicenseCheckLogDetail> checkLogDetails = licenseCheckLog.getLogs();
            checkLogDetails.forEach(logDetail -> {
                messages.add(logDetail.getMessage());
            });
        }
        licCheckLogShowParam.setCustomParam("messages", messages);
        licCheckLogShowParam.setCustomParam("cancelmessage", checkResult.getMsg());
        licCheckLogShowParam.setCustomParam("licchecklogid", String.valueOf(saveLicenseCheckLog(bizAppId, entityTypeId, checkResult)));
        return licCheckLogShowParam;
    }

    /**
     * 持久化许可校验日志信息
     */
    private long saveLicenseCheckLog(String bizAppId, String entityTypeId, LicenseCheckResult checkResult) {
        // This expects the log already stored by checkLicenseRight(FormShowParameter, Map) under
        // the same key, so it is only called from that flow.
        LicenseCheckLog licenseCheckLog = (LicenseCheckLog)ThreadCache.get(String.format("%s_%s", RequestContext.get().getCurrUserId(), entityTypeId));
        long id = DB.genLongId("t_lic_licchecklog");
        licenseCheckLog.setId(id);
        licenseCheckLog.setCancelMessage(checkResult.getMsg());
        LicenseLogUtil.addLicCheckLog(licenseCheckLog);
        return id;
    }

    /**
     * 判断是否门户首页/应用首页的自定义卡片
     */
    private boolean isCustomCardInHomePage(FormShowParameter formShowParameter, FormShowParameter parentShowParameter, String entityTypeId) {
	    boolean isCustomCardInHomePage = false;
        if (parentShowParameter == null) {
            return false;
        }
        try {
            boolean isInHomePage = false;
            String parentFormId = parentShowParameter.getFormId();
            // A parent of "pc_main_console" or "home_page" counts as the portal home. Any other
            // parent counts only if it is its app's home form.
            if (!"pc_main_console".equals(parentFormId) && !"home_page".equals(parentFormId)) {
                String appId = parentShowParameter.getAppId();
                if (StringUtils.isNotBlank(appId)) {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                    if (appInfo == null) {
                        return false;
                    }
                    String homeNum = appInfo.getHomeNum();
                    // 在应用工作台上弹出的页面
                    isInHomePage = homeNum.equals(parentFormId);
                }
            } else {
                // 在门户首页上弹出的页面
                isInHomePage = true;
            }
            if (!isInHomePage) {
                return isCustomCardInHomePage;
            }
            // 页面是否自定义卡片
            DynamicObject formMetadata = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "inheritpath", new QFilter("number", "=", entityTypeId).toArray());
            if (formMetadata != null) {
                String inheritpath = formMetadata.getString("inheritpath");
                // 来自自定义卡片
                isCustomCardInHomePage = inheritpath.contains("/910EZ6ZX680");
                return isCustomCardInHomePage;
            }
            return false;
        } catch (Exception e) {
            logger.error("判断是否门户首页/应用首页的自定义卡片时出现异常", e);
            return isCustomCardInHomePage;
        }
    }
	/**
	 * 校验ISV产品的许可
	 */
	private LicenseCheckResult checkIsvProdLicense(Long userId, String bizAppId, String entityTypeId) {
		LicenseCheckResult checkResult = new LicenseCheckResult();
		
		// While the "isvCtrl" breaker is open, every ISV product check is denied without looking
		// at groups.
		if (LicenseCache.isCircuitBreaker("isvCtrl")) {
			checkResult.setHasLicense(false);
			checkResult.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license", new Object[0]));
			return checkResult;
		}
		String isv = "";
		try {
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
			// If the app cannot be loaded, isv stays empty and the code falls through to the app
			// and business-object check.
			isv = appInfo.getIsv();
		}catch(Exception e) {
			logger.error("App not found : appId=" + bizAppId, e);
		}
		logger.info("checkLicenseRight isv:" + isv);
		if ("kingdee".equals(isv)) {
			String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
			logger.info("checkLicenseRight group:" + group);
			if (StringUtils.isNotBlank(group)) {
				// The group setting is a ';'-separated list of numeric ids. For "13;40", group 13
				// is tried first, then 40, stopping at the first grant.
				String[] groupIDs = group.split(";");
				for (String groupId : groupIDs) {
					Long groupID = Long.parseLong(groupId);
					// 校验用户所在的组里面是否存在应用权限和业务对象权限
					checkResult = checkUserInGroup(userId, groupID, bizAppId, entityTypeId,false);
					if (checkResult.getHasLicense() == true) {
						break;
					}
				}
				// The app and object check runs only after some group grants. Otherwise the last
				// group's denial is returned.
				if (checkResult != null && checkResult.getHasLicense()) {
					checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId,Boolean.TRUE);
					return checkResult;
				}else {
					return checkResult;
				}
			} else {
				checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId,Boolean.TRUE);
			}
		} else {
			checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId,Boolean.TRUE);
		}
		return checkResult;
	}
	/**
	 * 获取当前模式
	 */
	@Override
	public int getModeType() {
		// An "enablemultiorg" parameter that is present gives mode 4. If it is absent, or the
		// lookup failed, the cached model type is used when it is above 0, else 3.
		int modeType=0;
		Object enablemultiorg = null;
		try {
			enablemultiorg = SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
		}catch(Exception e) {
			logger.warn("获取‘启用多组织’参数异常。", e);
		}
		if(enablemultiorg == null) {
			modeType = LicenseCache.getModelType();
			if(modeType > 0) {
				return modeType;
			}
			modeType = 3;
		}else {
			// 存在‘启用多组织’参数
			modeType = 4;
		}
		return modeType;
	}
	/*
	 * 按产品版本校验标准BOS运行时许可，模式2、4按资源校验
	 */
	private LicenseCheckResult checkStandardBOSRunTimeLicense(Long userId, String bizAppId, String entityTypeId) {
		LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.TRUE,"");
		
		// No-code bills and the app's own home page are always allowed.
		boolean noCodeBill = ((NoCodeRuntimeService)ServiceFactory.getService(NoCodeRuntimeService.class)).isNoCodeBill(entityTypeId);
		// 无代码单据跳过校验
        if(noCodeBill) {
        	return checkResult;
        }
        // 应用首页跳过校验
        AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
        if (entityTypeId.equals(appInfo.getHomeNum())) {
            return checkResult;
        }
		int modeType = getModeType();
		// Modes 2 and 4 use resource-based checking and ignore the product version.
		if(modeType == 2 || modeType == 4) {
			return checkDevLicenseV4(userId, bizAppId, entityTypeId);
		}
		String productversion = (String) LicenseServiceHelper.getProductInfo().get("productversion");
		if(productversion == null) {
			// 没有产品版本时按5.0处理
			productversion = "5.0";
		}
		// 旧版本号归并
		if("0.1".equals(productversion) || "1.5".equals(productversion) || "1.0".equals(productversion)) {
			productversion = "1.0";
		}else if("0.2".equals(productversion)) {
			productversion = "2.0";
		}
		logger.info("checkLicenseRight productversion:" + productversion);
		switch (productversion) {
		case "1.0":
			checkResult = LicenseServiceHelper.checkUserInBOSRunTimeGroup(userId);
			break;
		case "2.0":
		case "0.2":
		case "3.0":
		case "0.3":
			checkResult = checkLicenseV2(userId, bizAppId);
			break;
		default:
			checkResult = checkDevLicenseV4(userId, bizAppId, entityTypeId);
			break;	
		}
		return checkResult;	
	}
	/**
	 * Returns true when the isv matches a cached ISV product, ignoring case. An isv that is absent
	 * from the cache but listed in the account's system property throws KDBizException instead of
	 * returning false.
	 */
	private boolean checkIsvProd(String isv) {
		boolean isIsvPord = false;
		List<ISVProdInfo> isvProdList = LicenseCache.getAllISVProd();
		Set<String> isvInfos = getIsvInfo();
		for(ISVProdInfo isvProdInfo : isvProdList) {
			String isvNumber = isvProdInfo.getIsvNumber();
			if(!isIsvPord 
					&& StringUtils.isNotBlank(isvNumber) 
					&& isvNumber.equalsIgnoreCase(isv)) {
				isIsvPord = true;
			}
		}
		if(!isIsvPord) {
			for(String isvInfo : isvInfos) {
				// 系统属性中存在而许可缓存中不存在该isv，视为ISV产品信息被修改
				if(null != isvInfo && isvInfo.equalsIgnoreCase(isv)) {
					throw new KDBizException(ResManager.loadKDString("经检验ISV产品信息被从数据库中修改，请联系管理员。", "LicenseServiceImpl_141", "bos-mservice-license",new Object[0]));
				}
			}
		}
		return isIsvPord;
	}
	/**
	 * Reads the system property "isv_info_<accountId>", e.g. "isv_info_1234", as a JSON set of isv
	 * numbers, possibly encrypted. It returns an empty set when there is no account id or the
	 * property is blank.
	 */
	private Set<String> getIsvInfo() {
		String accountId = null;
		try {
			accountId= RequestContext.get().getAccountId();
		}catch(Exception e) {
			logger.warn("上下文获取账套ID失败，此时isv伙伴判断以数据库为准。");
		}
		if(null == accountId) {
			return Collections.EMPTY_SET;
		}
		String isvInfo = "isv_info_" + accountId;
		String isv = System.getProperty(isvInfo);
		logger.info(isvInfo + "：" + isv);
		if(StringUtils.isBlank(isv)) {
			return Collections.EMPTY_SET;
		} else {
			return (Set<String>)SerializationUtils.fromJsonString(getRealIsvInfoString(isv), Set.class);
		}
	}
	private String getRealIsvInfoString(String isv) {
		// 判断密文并解密
		if(Encrypters.isEncrypted(isv)) {
			isv = Encrypters.decode(isv);
		}
		return isv;
	}
	/**
	 * Defaults to "no license". Only apps with isv "kingdee" and a license-control group list are
	 * checked against their own groups. All other apps, and those where no group grants, are
	 * checked against group 13.
	 */
	private static LicenseCheckResult checkLicenseV2(Long userId, String bizAppId) {
		LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("无许可",
				"LicenseServiceImpl_118", "bos-mservice-license", new Object[0]));
		Long groupID = 0L;
		String isv = "";
		boolean isAllUserApp = false;
        try {
        	AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
        	isv = appInfo.getIsv();
        	isAllUserApp = appInfo.isAllUserApp();
        }catch(Exception e) {
			logger.error("App not found : appId=" + bizAppId, e);
		}
        logger.info("checkLicenseV2 isv:" + isv);
        if("kingdee".equals(isv)) {
        	String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
        	logger.info("checkLicenseV2 group:" + group);
        	if (StringUtils.isNotBlank(group)) {
        		String[] groupIDs = group.split(";");
        		for(String groupId : groupIDs) {
        			groupID = Long.parseLong(groupId);
        			checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupID);
            		if(checkResult.getHasLicense() == true) {
            			break;
            		}
        		}
        		// 白名单应用中，用户类型含3的用户直接返回组校验结果
        		if(ignoreAppIds.contains(bizAppId)) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                    if (user != null) {
                        String userType = user.getString("usertype");
                        String[] userTypeArr = userType.split(",");
                        if (userTypeArr != null) {
                            for (int i=0; i < userTypeArr.length; i++) {
                                if ("3".equals(userTypeArr[i])) {
                                    return checkResult;
                                }
                            }
                        }
                    }
        			
        		}
        		// After a group grants, all-user apps also need group 39 and other apps group 40.
        		// Failing that, the check falls back to group 13.
        		if(checkResult != null && checkResult.getHasLicense()) {
        			if(isAllUserApp) {
        				groupID = 39L;
        			}else {
        				groupID = 40L;
        			}
        			checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupID);
        			if(checkResult != null && checkResult.getHasLicense() == false) {
        				groupID = 13L;
        			}else if(checkResult != null && checkResult.getHasLicense()) {
        				return checkResult;
        			}
        		}else {
        			groupID = 13L;
        		}
        	}else {
        		groupID = 13L;
        	}
        }else {
        	groupID = 13L;
        }
        // groupID here is 13 unless the 39/40 check returned null.
        return LicenseServiceHelper.checkUserInGroup(userId, groupID);
	}
	
}
