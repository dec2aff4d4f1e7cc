package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

public class LicenseServiceImpl implements ILicenseService {
	private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

	private static List<String> ignoreAppIds = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B",
			"1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");

	private static List<String> offlineAppIds = Collections.singletonList("/DNEA3QW/ATD");

	private static List<String> offlineAppIdsByOldVersion = Arrays.asList("2AN7+R08B0/5", "0DUMFA=HL9S1",
			"101/NKY=9OLA", "eae607fb000152ac", "SE7/UZFDVIE");

	private LicenseCheckResult checkDevLicenseV4(Long userId, String bizAppId, String entityTypeId) {
		LicenseCheckResult checkResult = null;
		AppInfo appInfo = null;
		String isv = "";
		try {
			appInfo = AppMetadataCache.getAppInfo(bizAppId);
			isv = appInfo.getIsv();
		} catch (Exception e) {
			logger.error("App not found : appId=" + bizAppId, e);
		}
		logger.info("checkDevLicenseV4 isv:" + isv);
		String assignLicenseMessage = "";
		if ("kingdee".equals(isv)) {
			String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
			logger.info("checkDevLicenseV4 group:" + group);
			int modeType = getModeType();
			// && binds tighter than ||, so the version and mode conditions restrict only
			// offlineAppIdsByOldVersion; any group or an offlineAppIds member enters
			// unconditionally.
			if (StringUtils.isNotBlank(group) || offlineAppIds.contains(bizAppId)
					|| offlineAppIdsByOldVersion.contains(bizAppId)
							&& (!InitailVersionServiceHelper.isInitailVersion(6) && 2 != modeType && 4 != modeType)) {// 如果该应用被管控需校验license
				if (StringUtils.isNotBlank(group)) {
					String[] groupIDs = group.split(";");
					// 管控应用需校验变量中所有的分组，校验通过了就不再校验
					for (String groupId : groupIDs) {
						// Each ';'-separated entry must be numeric or parseLong throws. The loop
						// stops at the first group that grants a license; otherwise checkResult
						// keeps the last group's failure.
						Long groupID = Long.parseLong(groupId);
						checkResult = this.checkUserInGroup(userId, groupID, bizAppId, entityTypeId, Boolean.FALSE);
						if (checkResult.getHasLicense()) {
							break;
						}
					}
					assignLicenseMessage = buildAssignLicenseMessage(groupIDs);
				}
				// 存在相关的应用，并授权成功
				if (checkResult != null && checkResult.getHasLicense()) {
					// ignore某些应用 且 用户类型包含3时，可以直接通过
					if (ignoreAppIds.contains(bizAppId)) {
						// Users whose comma-separated usertype contains "3" return here for
						// ignored apps, skipping the CP_DEVB and form configuration checks below.
						DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
						if (user != null) {
							String userType = user.getString("usertype");
							String[] userTypeArr = userType.split(",");
							if (userTypeArr != null) {
								for (int i = 0; i < userTypeArr.length; i++) {
									if ("3".equals(userTypeArr[i])) {
										return checkResult;
									}
								}
							}
						}
					}
				}
				// 如果变量不存在或者分组校验失败，校验脱机应用
				if ((null == checkResult || !checkResult.getHasLicense()) && (offlineAppIds.contains(bizAppId)
						|| offlineAppIdsByOldVersion.contains(bizAppId)
								&& !InitailVersionServiceHelper.isInitailVersion(6))) {
					// Reached only when no group granted a license. An offline app is then granted
					// without any group check, but only when compareVersion("6.0", productVersion)
					// returns false.
					String productVersion = getProductVersion();
					// 按产品版本判断脱机应用是否放行
					if (!LicenseUtil.compareVersion("6.0", productVersion)) {
						if (null == checkResult) {
							checkResult = new LicenseCheckResult();
						}
						checkResult.setHasLicense(Boolean.valueOf(true));
					}
				}
				// This replaces the group result with the CP_DEVB result, so earlier messages are
				// discarded.
				if (checkResult != null && checkResult.getHasLicense()) {
					// 校验服务应用的CP_DEVB
					checkResult = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
				}
				if (checkResult != null && checkResult.getHasLicense()) {
					// 加载融合版表单配置
					DynamicObject[] load = BusinessDataServiceHelper.load("lic_stddevcfg", "bizobject,status", null);
					// CP_DEVB_252 二开表单数量上限
					int totalNumber = LicenseServiceHelper.getTotalNumber(252L);
					int formCount = getFormCount();
					logger.info("checkDevLicenseV4.getFormCount : " + formCount);
					// A form listed as both enabled and disabled counts as enabled, because the
					// enabled set is checked first.
					if (load != null && formCount <= totalNumber) {
						Set<String> enableEntities = new HashSet<>(load.length);
						Set<String> disableEntities = new HashSet<>(load.length);
						for (DynamicObject obj : load) {
							DynamicObject bizObj = obj.getDynamicObject("bizobject");
							if (bizObj != null) {
								String entityNumber = bizObj.getString("number");
								if ("true".equals(obj.getString("status"))) {
									enableEntities.add(entityNumber);
								} else {
									disableEntities.add(entityNumber);
								}
							}

						}

						// Explicitly disabled forms get a separate message from forms missing from
						// the configuration.
						if (!enableEntities.contains(entityTypeId) && disableEntities.contains(entityTypeId)) {
							checkResult.setHasLicense(Boolean.FALSE);
							checkResult.setMsg(ResManager.loadKDString(
									"许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中是否有该二开表单，或当前用户是否已添加到“开发服务运行时-独立版”中。", "LicenseServiceImpl_143",
									"bos-mservice-license", new Object[0]));
						} else if (!enableEntities.contains(entityTypeId)) {
							checkResult.setHasLicense(Boolean.FALSE);
							checkResult.setMsg(ResManager.loadKDString(
									"“开发服务运行时-融合版”中未配置该应用表单，或没有“开发服务运行时-独立版”许可，请联系管理员。", "LicenseServiceImpl_122",
									"bos-mservice-license", new Object[0]));
						}
					} else if (formCount > totalNumber) {
						checkResult.setHasLicense(Boolean.FALSE);
						String message = ResManager.loadKDString(
								"许可验证失败，请联系管理员检查“开发服务运行时-融合版”配置中的表单总数是否已超过购买的数量，或当前用户是否已添加到“开发服务运行时-独立版”中。", "LicenseServiceImpl_146",
								"bos-mservice-license", new Object[0]);
						checkResult.setMsg(message);
					} else {
						// Reached when load is null and the form count is within the limit.
						checkResult.setHasLicense(Boolean.FALSE);
						String message = ResManager.loadKDString(
								"“开发服务运行时-融合版”中未配置该应用表单，或没有“开发服务运行时-独立版”许可，请联系管理员。", "LicenseServiceImpl_122",
								"bos-mservice-license", new Object[0]);
						checkResult.setMsg(message);
					}
				} else {// 管控group中的分组校验失败，重置校验结果
					// Null makes the fused check count as absent, so a CP_DEVB failure never masks
					// the standalone result.
					checkResult = null;
				}
			}
		}
		// 融合版校验通过，直接返回
		if (checkResult != null && checkResult.getHasLicense()) {
			return checkResult;
		}
		// 融合版未通过时，再校验独立版的分组
		LicenseCheckResult checkUserInDEVPGroup = checkUserInGroup(userId, 13L, bizAppId, entityTypeId, Boolean.FALSE);
		setLicenseCheckLog(bizAppId, entityTypeId, appInfo, assignLicenseMessage, checkResult, checkUserInDEVPGroup);

		// 融合版有结果且独立版未通过时，返回融合版的校验结果
		if (checkResult != null && (checkUserInDEVPGroup != null && !checkUserInDEVPGroup.getHasLicense()
				|| checkUserInDEVPGroup == null)) {
			return checkResult;
		}

		return checkUserInDEVPGroup;
	}

	/**
	 * Writes hints only for editions that were bought (252 fused, 13 standalone). It can log even
	 * when one edition passed.
	 */
	private void setLicenseCheckLog(String bizAppId, String entityTypeId, AppInfo appInfo,
			String assignLicenseMessage, LicenseCheckResult checkResult, LicenseCheckResult checkUserInDEVPGroup) {
		// 融合版或独立版校验未通过时，记录校验日志
		if (checkResult == null || !checkResult.getHasLicense().booleanValue() || checkUserInDEVPGroup == null
				|| !checkUserInDEVPGroup.getHasLicense().booleanValue()) {
			boolean buyCP_DEVB = checkBuyLicenseGroup(252L);
			boolean buyCP_DEV = checkBuyLicenseGroup(13L);
			if (buyCP_DEVB) {
				String msg1 = String.format(
						ResManager.loadKDString("表单所属应用“%s”需要在可融合应用范围内；",
								"LicenseServiceImpl_159", "bos-mservice-license", new Object[0]),
						appInfo != null ? appInfo.getName() : bizAppId);
				String msg2 = !StringUtils.isBlank(assignLicenseMessage) ? assignLicenseMessage
						: ResManager.loadKDString("用户需要分配表单所属应用对应的许可分组",
								"LicenseServiceImpl_160", "bos-mservice-license", new Object[0]);

				String msg3 = ResManager.loadKDString(
						"表单需要加入到“开发服务融合版许可配置列表中”；（可融合应用的查看路径为：许可分组明细-开发服务融合版表单配置-查看可融合应用。）",
						"LicenseServiceImpl_161", "bos-mservice-license", new Object[0]);

				String message = String.format("%s%s%s", msg1, msg2, msg3);
				addLicenseCheckLog(bizAppId, entityTypeId, Boolean.TRUE, message, "info");
			}
			if (buyCP_DEV) {
				addLicenseCheckLog(bizAppId, entityTypeId, Boolean.TRUE, ResManager.loadKDString(
						"用户需要分配“开发服务运行时-独立版”许可分组。", "LicenseServiceImpl_162", "bos-mservice-license", new Object[0]),
						"info");
			}
		}
	}

	/**
	 * Two group IDs give one sentence with two quoted group names joined by the localized "or".
	 */
	private String buildAssignLicenseMessage(String[] groupIDs) {
		// 分隔符
		StringJoiner sj = new StringJoiner(ResManager.loadKDString("或", "LicenseServiceImpl_164", "bos-mservice-license",
				new Object[0]));
		Arrays.stream(groupIDs).forEach(groupID -> {
			sj.add(String.format("“%s”", getGroupName(groupID)));
		});
		return String.format(ResManager.loadKDString("用户需要分配%s许可分组；", "LicenseServiceImpl_163",
				"bos-mservice-license", new Object[0]), sj.toString());
	}

	private static int getFormCount() {
		// Counts every enabled configuration row, not only rows for the current app. The count is
		// compared with the purchased limit of group 252.
		return DB.query(DBRoute.base, "select fid,fstatus from t_lic_standdevconfig", rs -> {
			int i = 0;
			while (rs.next()) {
				if ("true".equals(rs.getString("fstatus"))) {
					i++;
				}
			}
			return Integer.valueOf(i);
		});
	}

	public String sign(String data, String privateKey) {
		String sign = "";
		try {
			sign = RSAUtil.sign(data, privateKey);
		} catch (Exception e) {
			logger.error("LicenseServiceImpl.sign签名失败", e);
			// An empty string signals signing failure; the cause is only logged.
			return "";
		}
		return sign;
	}

	public boolean verify(String data, String publicKey, String sign) {
		boolean verify = false;
		try {
			verify = RSAUtil.verify(data, publicKey, sign);
		} catch (Exception e) {
			// A verify exception is logged at info and treated like a failed verification.
			logger.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
			return false;
		}
		return verify;
	}

	public String getPubTenantType() {
		// The cache key is per tenant, and the cached value is "true" or "false", not the MC
		// tenant type.
		String type = "tenant_type_" + RequestContext.get().getTenantId();
		String cachekey = "tenant_type";
		String tenantType = LicenseCacheMrg.getCache(type, cachekey);

		if (StringUtils.isBlank(tenantType)) {
			try {
				tenantType = this.getTenantTypeFromMc();
			} catch (Exception e) {
				logger.error(String.format("获取环境部署方式异常，%s", e.getMessage()), e);
			}

			// Only "public" maps to "true". A failed MC lookup leaves tenantType null and is
			// cached as "false", so it is not retried while the entry remains.
			if ("public".equals(tenantType)) {
				tenantType = Boolean.TRUE.toString();
			} else {
				tenantType = Boolean.FALSE.toString();
			}
			LicenseCacheMrg.putCache(type, cachekey, tenantType);
		}
		return tenantType;
	}

	private void notifyMcUpdateLic() {
		String tenantId = RequestContext.get().getTenantId();
		Map<String, String> param = new HashMap<>();
		param.put("tenantId", tenantId);

		String clusterName = System.getProperty("clusterName");
		param.put("envNumber", clusterName);
		String mcServer = System.getProperty("mc.server.url");
		// This URL is used only in log messages; the request itself is made by LicenseMCApiUtil.
		String mcLoadLicUrl = mcServer + "/kapi/app/mc/updateLicensefromEASCloud";

		String notifyResult = null;
		try {
			notifyResult = LicenseMCApiUtil.notifyMcUpdateLicFile();
			JSONObject result = JSON.parseObject(notifyResult);
			Object code = result.get("errorcode");

			// errorcode 100 is the only success value. The exception thrown here is caught below
			// and rethrown with the same message.
			if (code == null || Integer.parseInt(code.toString()) != 100) {
				logger.error(String.format("调用MC接口更新许可时异常，接口CODE为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s", code, mcLoadLicUrl,
						JSON.toJSONString(param), notifyResult));
				throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license",
						new Object[0]));
			}
		} catch (Exception e) {
			logger.error(String.format("调用MC接口更新许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s", mcLoadLicUrl,
					JSON.toJSONString(param), notifyResult));
			throw new KDBizException(
					ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license", new Object[0]));
		}
	}

	private String getTenantTypeFromMc() {
		String tenantId = RequestContext.get().getTenantId();
		Map<String, String> param = new HashMap<>();
		param.put("tenantId", tenantId);
		String mcServer = System.getProperty("mc.server.url");
		String downloadLicUrl = mcServer + "/kapi/app/mc/getlicensebytenantid";
		param.remove("envNumber");

		String value = null;

		try {
			value = LicenseMCApiUtil.getLicFileFromMc();
			JSONObject licJson = JSON.parseObject(value);
			Integer errorCode = licJson.getInteger("errorcode");
			// Every path that does not return a non-blank tenantType ends in the exception below.
			if (errorCode != null && Integer.parseInt(errorCode.toString()) == 100) {
				Object dataJson = licJson.get("data");
				String licenseData = String.valueOf(dataJson);
				// The data may arrive encrypted and is decoded before JSON parsing.
				if (Encrypters.isEncrypted(licenseData)) {
					licenseData = Encrypters.decode(licenseData);
				}
				JSONArray licenses = JSON.parseArray(licenseData);
				if (!CollectionUtils.isEmpty(licenses)) {
					// Only the first license entry's tenantType is read.
					JSONObject license = licenses.getJSONObject(0);
					JSONObject content = license.getJSONObject("content");
					String tenantType = content.getString("tenantType");
					if (StringUtils.isNotBlank(tenantType)) {
						return tenantType;
					}
				}
			}
			logger.error(String.format("从MC下载许可时异常,接口code为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s", errorCode, downloadLicUrl,
					JSON.toJSONString(param), value));
		} catch (Exception e) {
			logger.error(String.format("从MC下载许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s", downloadLicUrl, JSON.toJSONString(param),
					value));
		}
		throw new KDBizException(
				ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license", new Object[0]));
	}

	private static Object getParameterFromCache(String key) {
		final String systemParamAppId = "83bfebc8000037ac";
		AppParam appParam = new AppParam();
		appParam.setAppId(systemParamAppId);
		appParam.setViewType("15");
		appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class))
				.getParamRootOrgId());
		appParam.setActBookId(0L);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		// A missing parameter map yields null, which callers treat as disabled.
		return paramMap == null ? null : paramMap.get(key);
	}

	private static boolean isEnableSysParam(String sysParamKey) {
		Object isEnable = getParameterFromCache(sysParamKey);
		// Values other than a case-insensitive "true" count as disabled.
		return isEnable != null && Boolean.parseBoolean(isEnable.toString());
	}

	private static boolean isEnablePermTolicense() {
		return isEnableSysParam("enablepermtolic");
	}

	private static boolean isEnableAutoAssignAllUserLic() {
		return isEnableSysParam("autoassignalluserlic");
	}

}
