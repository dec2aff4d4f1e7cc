/*
 * Assigns a list of users to license groups, as a Runnable task. The group ids either come from
 * the constructor or, when empty, are derived by computeGroupIds from app and business-object
 * pairs, using the cached license group control records and app and form metadata. run then adds
 * the users to each group under org 100000. When legal-person assignment is enabled, it first
 * looks for the single corporate org the current user administers, and if there is not exactly one
 * it writes failed assignment logs instead. The source passed along is 1 for the
 * permission-derived constructor and 5 for the explicit-group one.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>多线程，分配用户到默认的组</p>
 *
 */
public class AddUserLicGroupThread implements Runnable {
	
	private static final Log logger = LogFactory.getLog(AddUserLicGroupThread.class);
	private static final String ISV_KINGDEE = "kingdee";
	
	// 用户ID
	private List<Long> userIds = null;
	// 业务应用ID 和 业务对象ID
	private Map<String, List<String>> bizAppAndObjInfo = null;
	// 分组ID，为空时需要从用户的权限去计算
	private Long[] groupIds = null;
	// 分配来源
	private int source;

	/**
	 * Groups stay null here, so run derives them from bizAppAndObjInfo.
	 */
	public AddUserLicGroupThread(List<Long> userIds, Map<String, List<String>> bizAppAndObjInfo) {
		this.userIds = userIds;
		this.bizAppAndObjInfo = bizAppAndObjInfo;
		this.source = 1;
	}
	
	/**
	 * bizAppAndObjInfo stays null, so if groupIds is null or empty, computeGroupIds returns an
	 * empty array and nothing is assigned.
	 */
	public AddUserLicGroupThread(List<Long> userIds, Long[] groupIds) {
		this.userIds = userIds;
		this.groupIds = groupIds;
		//添加人员到组别标准源
		this.source = 5;
	}

	@Override
	public void run() {
		// With no users there is nothing to assign or log.
		if(userIds == null || userIds.isEmpty()) {
			return;
		}
		if(groupIds == null || groupIds.length == 0) {
			// The computed array replaces the field, so running the same instance again reuses it
			// instead of recomputing.
			groupIds = computeGroupIds();
		}
		// 如果没能通过权限计算出用户组ID，意味着不需要给用户分配默认的人员，直接返回
		if(groupIds == null || groupIds.length == 0) {
			return;
		}
		
		boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
		if(enableLegalPersonAssign) {
			long currUserId = RequestContext.get().getCurrUserId();
			// Only corporate orgs that the current user administers are kept; for example,
			// corporate orgs {A, B, C} and admin orgs {B, D} leave [B], and the users are assigned
			// under B.
			List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(currUserId);
			List<Map<String, Object>> corporateOrg = OrgUnitServiceHelper.getCorporateOrg(false);
			List<Long> legalPersonIds = new ArrayList<>(corporateOrg.size());
			for(Map<String, Object> map : corporateOrg) {
				Long id = (Long)map.get("id");
				if(adminChargeOrg.contains(id)) {
					legalPersonIds.add(id);
				}
			}
			// Zero or several matches leave the org ambiguous, so the else branch logs instead of
			// assigning.
			if(legalPersonIds.size() == 1) {
				//如果法人组织没有冲突，立即分配用户
				for (Long groupId : groupIds) {
					ILicenseService service = ServiceFactory.getService(ILicenseService.class);
					service.addUserListByGroupId(groupId, userIds, legalPersonIds.get(0), source);
				}
			}else {
				//如果法人组织不唯一（0个或多个），则记录分配日志
				List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(userIds.size());
				Date now = TimeServiceHelper.now();
				for (Long assignUserId : userIds) {
					for (Long groupId : groupIds) {
						LicenseAssignLog log = new LicenseAssignLog(now, currUserId, assignUserId, ResManager.loadKDString("系统无法确定法人组织", "AddUserLicGroupThread_0", "bos-mservice-license"), groupId, false);
						log.setOperateType(source);
						log.setOperate(0);
						licenseAssignLogs.add(log );
					}
				}
				ILicenseService service = ServiceFactory.getService(ILicenseService.class);
				service.addAssignLogs(licenseAssignLogs);
			}
			
			// Returning here stops the enabled mode from falling through to the default-org
			// assignment below.
			return;
		}
		for (Long groupId : groupIds) {
			ILicenseService service = ServiceFactory.getService(ILicenseService.class);
			// Without legal-person assignment, every group gets the users under the fixed org id
			// 100000.
			service.addUserListByGroupId(groupId, userIds, 100000L, source);
		}

	}

	/**
	 * 计算用户需要添加的组别ID
	 * @return 组别ID数组，没有时返回空数组
	 */
	private Long[] computeGroupIds() {
		
		logger.info("Add user license by permission task start!");
		
		if(bizAppAndObjInfo == null || bizAppAndObjInfo.isEmpty()) {
			return new Long[0];
		}
		// An empty control table means no pair can be mapped to a group, so an empty array is
		// returned.
		Map<Object, DynamicObject> licCtrl = BusinessDataServiceHelper.loadFromCache(
				"lic_licensegroupctrl", 
				"group,bizapp,bizobject", null);
		if(licCtrl == null || licCtrl.isEmpty()) {
			logger.info("许可分组和权限树的应用分组和业务对象信息查询有误，请检查数据。");
			return new Long[0];
		}
		Map<String, Set<Long>> licCtrlMap = new HashMap<>(licCtrl.size());
		Map<String, Long> appGroupMap = new HashMap<>(16);
		// licCtrlMap gathers all groups per app_object key, while appGroupMap keeps one group per
		// app, and the last record read wins when an app has several.
		for(DynamicObject ctrl : licCtrl.values()) {
			// 应用ID_业务对象ID 作为MAP的key，MAP的value为许可组ID
			String key = ctrl.getString("bizapp_id") + "_"
					+ ctrl.getString("bizobject_id");
			// 记录应用对应的分组ID
			DynamicObject group = ctrl.getDynamicObject("group");
			if(group != null) {
				Long groupId = (Long)group.getPkValue();
				licCtrlMap.computeIfAbsent(key, k -> new HashSet<>()).add(groupId);
				appGroupMap.put(ctrl.getString("bizapp_id"), groupId);
			}
		}
		Set<Long> groupIdSet = new HashSet<>(16);
		Set<String> handledKeys = new HashSet<>(16);
		String productVersionCurr = LicenseServiceHelper.getProductVersion();
		String productVersionLatest = "7.0";
		// Only the exact version text "7.0", in any case, counts as latest; a null version counts
		// as not latest.
		boolean isLatestEnv = productVersionLatest.equalsIgnoreCase(productVersionCurr);
		for(Map.Entry<String, List<String>> entry : bizAppAndObjInfo.entrySet()) {
			String bizAppId = entry.getKey();
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
			// An app id without metadata has no all-user flag and no isv.
			boolean isAllUserApp = appInfo != null && appInfo.isAllUserApp();
			String isv = appInfo == null ? null : appInfo.getIsv();
			List<String> bizObjs = entry.getValue();
			for(String bizObj : bizObjs) {

				String key = bizAppId + "_" + bizObj;
				// handledKeys skips a pair already processed, for example when an object id
				// appears twice in one app's list.
				if(!handledKeys.add(key)) {
					continue;
				}
				Set<Long> licCtrlGroupIds = licCtrlMap.get(key);
				// 如果在互斥表能查到分组ID，从互斥表中获取分组ID
				if(licCtrlGroupIds != null && licCtrlGroupIds.size() ==1) {
					groupIdSet.addAll(licCtrlGroupIds);
				}else {
					// 如果没有在互斥表上找到分组ID，那么意味着该业务对象的组应该为下述的其中一个组

					try{
						// Any exception in this block, such as a missing form config, is logged
						// and skips only this object, not the whole computation.
						boolean isCustomForm = FormMetadataCache.getFormConfig(bizObj).isCustomForm();

						Long appGroupId = appGroupMap.get(bizAppId);
						// Outside version 7.0, an app with no control record gets the
						// latest-version groups from the license group control cache.
						if(appGroupId == null && !isLatestEnv){
							LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppId, bizObj);
							Set<Long> latestVersionGroups = licenseGroupCtrl.getLatestVersionGroups();
							if(latestVersionGroups != null && latestVersionGroups.size() > 0) {
								groupIdSet.addAll(latestVersionGroups);
							}
						}

						// Custom forms whose isv is not kingdee, or is unknown, get group 13;
						// kingdee custom forms get 39 or 40 depending on the all-user flag, plus
						// the app's group; non-custom forms add nothing in this chain.
						if(!ISV_KINGDEE.equals(isv) && isCustomForm){
							//非标二开
							groupIdSet.add(13L);
						}
						else if(ISV_KINGDEE.equals(isv) && isCustomForm && isAllUserApp) {
							//标准二开 全租户共享
							groupIdSet.add(39L);
							groupIdSet.add(appGroupId);
						}else if(ISV_KINGDEE.equals(isv) && isCustomForm && !isAllUserApp) {
							//标准二开 非全租户共享
							groupIdSet.add(40L);
							groupIdSet.add(appGroupId);
						}
					}catch (Exception e){
						logger.error(bizObj + "业务对象分配二开许可异常", e);
					}

				}
			}
		}
		// Groups repeated across pairs collapse in the set, so each group id appears once in the
		// result.
		return groupIdSet.toArray(new Long[0]);
	}

}
