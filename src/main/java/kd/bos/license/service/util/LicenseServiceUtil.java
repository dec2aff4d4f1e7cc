/*
 * Reads boolean switches from the cached application parameters of one fixed app at the parameter
 * root org, and rewrites the cached progress of the registered-user upload. Each public isEnable
 * method passes one key to isEnableSysParam, which gets the parameter map through
 * getParameterFromCache and parses the value as a boolean.
 */
package kd.bos.license.service.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 标准服务业务帮助
 */
public class LicenseServiceUtil {
	
	public static void setUploadRegUserMsg(String downloadMsg,String updateMsg){
		// Reads the current progress, overwrites only the messages that are not null, then writes
		// the whole object back as JSON, so passing null for a message keeps its previous text.
		SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
		if(downloadMsg != null) {
			info.setDownloadMsg(downloadMsg);
		}
		if(updateMsg != null) {
			info.setUpdateMsg(updateMsg);
		}
		String uploadRegUserProgress = SerializationUtils.toJsonString(info);
		LicenseCache.updateUploadRegUserProgress(uploadRegUserProgress);
	}
	
	/**
	 * 判断系统参数是否开启
	 */
	private static boolean isEnableSysParam(String sysParamKey){
		Object isEnable = getParameterFromCache(sysParamKey);
		// A missing map or key gives false, and only the text "true" in any letter case gives
		// true, as Boolean.parseBoolean decides.
		return isEnable != null && Boolean.parseBoolean(isEnable.toString());
	}
	/**
	 * 获取缓存中的参数
	 */
	private static Object getParameterFromCache(String key){
		AppParam appParam = new AppParam();
		appParam.setAppId("83bfebc8000037ac");
		appParam.setViewType("15");
		appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
		// The map is loaded for account book 0 at the root org, so the switches are read at org
		// level and not per user org.
		appParam.setActBookId(0L);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return paramMap == null ? null : paramMap.get(key);
	}
	
	/**
	 * 是否开启【法人组织直配】功能
	 */
	public static boolean isEnableLegalPersonAssign(){
		return isEnableSysParam("legal_person_assign");
	}
	
	/**
	 * 是否开启灰度许可
	 */
	public static boolean isEnableGrayLicense(){
		return isEnableSysParam("gray_license");
	}
	
	/**
	 * 是否关闭灰度许可到期提醒
	 */
	public static boolean isEnableTurnOffGrayNotice(){
		return isEnableSysParam("turn_off_gray_notice");
	}
	
	/**
	 * 查询是否开启禁用用户删除许可时，删除当前许可置为【申请释放】
	 */
	public static boolean isEnableDeleteDisenableUserLic(){
		return false;
	}

}
