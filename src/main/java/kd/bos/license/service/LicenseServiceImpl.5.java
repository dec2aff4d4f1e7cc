package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseServiceImpl implements ILicenseService{
	
	private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

	private static final String ASSIGN_USER_ID = "100000";


	/**
	 * Releases licenses held by the given users. If deleting disabled users' licenses is turned
	 * off, the records are kept but marked (FSYNCSTATUS '4', FSTATUS '0'). Otherwise they are
	 * deleted. A null or empty set does nothing.
	 */
	public void disposeDisableUserLic(Set<Long> userIDs) {
		if (CollectionUtils.isEmpty(userIDs)) {
			return;
		}
		boolean enableDeleteDisenableUserLic = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
		if (!enableDeleteDisenableUserLic) {
			// Any failure in this branch is only logged. The caller never gets an exception, and
			// steps already run stay applied.
			try {
				LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
				licenseSyncLog.setPkId(DB.genGlobalLongId());
				licenseSyncLog.setOperation("syncChange");
				List<LicenseSyncDetailLog> detailLogs = licenseSyncLog.getLogs();
				String forbiddenReason = ResManager.loadKDString("用户的状态为“禁用”。", "UpdateLicGroupUser_35",
						"bos-license-business");
				String disableReason = ResManager.loadKDString("人员的状态为“禁用”。", "UpdateLicGroupUser_45",
						"bos-license-business");
				DynamicObject[] dys = BusinessDataServiceHelper.load("lic_userlicensegroup", "user,group",
						new QFilter("user", "in", userIDs).toArray());
				Map<Long, Integer> deleteUserLicMap = new HashMap<>(16);// group id->del user license group num
				List<Object> disEnableIds = new ArrayList<>(userIDs.size());
				Set<Long> userIds = new HashSet<>(userIDs.size());
				for (DynamicObject dy : dys) {
					DynamicObject group = dy.getDynamicObject("group");
					DynamicObject user = dy.getDynamicObject("user");
					if (group == null || user == null) {
						continue;
					}
					// 人员的状态是否启用，true 表示启用
					boolean enable = user.getBoolean("enable");
					disEnableIds.add(dy.getPkValue());
					// 获取删除的人员的许可分组存进deleteUserLicMap里
					String groupIdStr = group.getPkValue().toString();
					Integer groupNum = deleteUserLicMap.get(Long.valueOf(groupIdStr));
					deleteUserLicMap.put(Long.valueOf(groupIdStr),groupNum != null ? groupNum + 1 : 1);

					// Only the first record per user adds a detail log, but every record still
					// counts toward its group, so a user in two groups frees one seat in each.
					if (userIds.add(user.getLong("id"))) {
						LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
						licenseSyncDetailLog.setUser(user.getString("username"));
						licenseSyncDetailLog.setPhone(user.getString("phone"));
						licenseSyncDetailLog.setEmail(user.getString("email"));
						licenseSyncDetailLog.setLogType("3");
						licenseSyncDetailLog.setOperation(ResManager.loadKDString("许可状态变更", "LicenseServiceImpl_142",
								"bos-mservice-license"));
						// Here enable describes the user object. When it is still true the reason
						// is the user-disabled text, otherwise the person-disabled text.
						licenseSyncDetailLog.setReason(enable ? forbiddenReason : disableReason);
						licenseSyncDetailLog.setDescription(ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business"));
						licenseSyncDetailLog.setSuccess(false);
						detailLogs.add(licenseSyncDetailLog);
					}
				}
				// The sync log is written before the update so that fsynclogid in the update below
				// refers to a stored log.
				LicenseLogUtil.addLicSyncLog(licenseSyncLog);
				if(!CollectionUtils.isEmpty(deleteUserLicMap)) {
					updateLicenseDetail(deleteUserLicMap);// 刷新许可明细的已分配数和剩余数
				}
				if(!CollectionUtils.isEmpty(disEnableIds)) {
					// Rows stay in the table, so later reads still see them, now with the released
					// status.
					SqlBuilder update = new SqlBuilder().append("UPDATE T_LIC_USERLICENSEGROUP SET "
									+ "FSYNCSTATUS = '4',"
									+ "FSTATUS = '0', ")
							.append("fsynclogid = ").append(String.valueOf(licenseSyncLog.getPkId()))
							.append(",fassigntime = now() WHERE ");
					update.appendIn("FID",disEnableIds);
					DB.execute(DBRoute.base,update);
				}
				// The records are loaded again here because the earlier loop skipped rows without
				// a group or user. This pass maps every row's group_id to its user_id for the
				// bitmap removal.
				DynamicObject[] userLicGroups = BusinessDataServiceHelper.load("lic_userlicensegroup", "user,group",
						new QFilter("user", "in", userIDs).toArray());
				if(userLicGroups!=null&&userLicGroups.length>0) {
					Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
					for (DynamicObject userLicGroup : userLicGroups) {
						groupUserMap.computeIfAbsent(userLicGroup.getLong("group_id"), k -> new HashSet<>())
								.add(userLicGroup.getLong("user_id"));
					}
					Map<Long, UserIndex> userIndexListBySet = UserIndexUtil.getUserIndexListBySet(userIDs);
					Map<Long, List<Integer>> grouplicUserRelMap = new HashMap<>(groupUserMap.size());
					for (Map.Entry<Long, Set<Long>> entry : groupUserMap.entrySet()) {
						Long key = entry.getKey();
						Set<Long> userPKs = entry.getValue();
						for (Long userId : userPKs) {
							UserIndex userIndex = userIndexListBySet.get(userId);
							// Users with no index, or index 0, have no bitmap bit to clear.
							if (null == userIndex || userIndex.getIndex() == 0) {
								continue;
							}
							grouplicUserRelMap.computeIfAbsent(key, k -> new ArrayList<>()).add(userIndex.getIndex());
						}
					}
					LicenseUserRelEngine.removeLicUserGroup(grouplicUserRelMap);
				}
			} catch (Exception e) {
				logger.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", JSON.toJSONString(userIDs)), e);
			}
		} else {
			deletePubCloudUserLic(userIDs);
		}
	}

	/**
	 * 禁用人员自动释放许可
	 * @param userIds
	 */
	private void deletePubCloudUserLic(Set<Long> userIds){
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		// 判断是否为高可用独立部署模式
		boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
		Long loginUserId = RequestContext.get().getCurrUserId();
		TXHandle tx = TX.required();
		try {
			// 获取需要删除的人员许可分组
			DynamicObject[] userLicGroups = BusinessDataServiceHelper.load("lic_userlicensegroup", "user,group",
					new QFilter("user", "in", userIds).toArray());
			// Returning here still closes the transaction through finally.
			if(userLicGroups==null || userLicGroups.length<=0) {
				return;
			}
			// Built before the delete because the records are gone afterwards.
			Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);// k->group id,v->user ids
			for (DynamicObject userLicGroup : userLicGroups) {
				groupUserMap.computeIfAbsent(userLicGroup.getLong("group_id"), k -> new HashSet<>())
						.add(userLicGroup.getLong("user_id"));
			}
			// 删除人员许可分组
			DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{new QFilter("user", "in", userIds)});
			// Bitmap relations only exist in high-availability mode, so only then are bits
			// cleared.
			if (highAvailabilityMode) {
				Map<Long, Integer> userBitMapIndexMap = new HashMap<>(userIds.size());// k->user id,v->bitmap index
				DynamicObjectCollection userBitMapIndexCol  = QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex", new QFilter[]{new QFilter("id", "in", userIds)});
				for(DynamicObject userBitMapIndex : userBitMapIndexCol) {
					userBitMapIndexMap.put(userBitMapIndex.getLong("id"),userBitMapIndex.getInt("bitmapindex"));
				}
				// 高可用独立部署，更新bitMap表的位图数据
				Map<Long, List<Integer>> grouplicUserRelMap = new HashMap<>(groupUserMap.size());// 要删除位图的用户group bitMap关系
				for (Map.Entry<Long, Set<Long>> entry : groupUserMap.entrySet()) {
					Long key = entry.getKey();
					Set<Long> userPKs = entry.getValue();
					for (Long userId : userPKs) {
						Integer index = userBitMapIndexMap.get(userId);
						if (null == index || index == 0) {
							continue;
						}
						grouplicUserRelMap.computeIfAbsent(key, k -> new ArrayList<>()).add(index);
					}
				}
				LicenseUserRelEngine.removeLicUserGroup(grouplicUserRelMap);
			}
			Map<Long, Integer> deleteUserLicMap = new HashMap<>(16);// group id->del user license group num
			List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(16);
			for (DynamicObject dy : userLicGroups) {
				DynamicObject group = dy.getDynamicObject("group");
				DynamicObject user = dy.getDynamicObject("user");
				if (group == null || user == null) {
					continue;
				}
				String groupId = group.getPkValue().toString();
				LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId,
						(Long) user.getPkValue(), ResManager.loadKDString("调用接口释放许可", "LicenseServiceImpl_137",
						"bos-mservice-license"), 0, 1,
						Long.parseLong(groupId), true);
				licenseAssignLogs.add(licenseAssignLog);
				// 获取删除的人员的许可分组存进deleteUserLicMap里
				Integer groupNum = deleteUserLicMap.get(Long.valueOf(groupId));
				deleteUserLicMap.put(Long.valueOf(groupId),groupNum != null ? groupNum + 1 : 1);
			}
			addAssignLogs(licenseAssignLogs);
			if(!deleteUserLicMap.isEmpty()) {
				updateLicenseDetail(deleteUserLicMap);// 刷新许可明细的已分配数和剩余数
			}
		} catch (Exception e) {
			logger.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", JSON.toJSONString(userIds)), e);
			tx.markRollback();
		}finally {
			tx.close();
		}
	}

	/**
	 * Gives back seats for each group in the map, counting every released record. Example: remain
	 * 3, total 5, 4 released gives 7, capped at 5. Assigned 2 minus 4 is floored at 0.
	 */
	private void updateLicenseDetail(Map<Long,Integer> deleteUserLicMap) {
		String selectFields = "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount";
		// The empty filter loads every license, and all loaded licenses are saved, changed or not.
		DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license",
				selectFields,
				new QFilter[0]);
		if (null == licenses) {
			return;
		}
		for (DynamicObject license : licenses) {
			DynamicObjectCollection licenseDetails = license.getDynamicObjectCollection("lic_licensedetail");
			for (DynamicObject licenseDetail : licenseDetails) {
				DynamicObject group = licenseDetail.getDynamicObject("group");
				if (group == null) {
					continue;
				}
				Long groupId = Long.valueOf(group.getPkValue().toString());
				Integer deleteNum = deleteUserLicMap.get(groupId);
				if (null == deleteNum) {
					continue;
				}
				int remainCount = licenseDetail.getInt("remaincount");
				int count = licenseDetail.getInt("totalcount");
				int newRemainCount = remainCount + deleteNum;
				//剩余数量不能大于分配总数
				licenseDetail.set("remaincount",Math.min(newRemainCount,count));

				int assignedCount = licenseDetail.getInt("assignedcount");
				int newAssignedCount = assignedCount - deleteNum;
				licenseDetail.set("assignedcount",Math.max(newAssignedCount,0));
			}
		}
		SaveServiceHelper.save(licenses);
	}

	/**
	 * 添加用户到授权用户差异表
	 *
	 * @param userIDs 用户id集合
	 */
	public void addUsers2LicGroupDif(Set<Long> userIDs) {
		if (userIDs == null) {
			return;
		}
		logger.info("addUsers2LicGroupDif size -> " + userIDs.size() + ", userIDs -> " + userIDs);
		// 排除id为1的用户
		userIDs.remove(1L);
		// 查询差异表内的数据
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("lic_usergroupdif",
				"user", new QFilter[]{new QFilter("user", "in", userIDs)});
		//用户id -> uid
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user",
						"fuid,phone", new QFilter[]{new QFilter("id", "in", userIDs)});
		Map<Long, Long> userID2Uid = new HashMap<>(userIDs.size());
		if(users != null ) {
			for(DynamicObject user : users.values()){
				Long uid = user.getLong("fuid");
				// A uid of 0 is not mapped, so such users are saved without a uid.
				if("0".equals(String.valueOf(uid))){
					continue;
				}
				Long userID = user.getLong("id");
				userID2Uid.put(userID,uid);
			}
		}
		// 在userId中去除差异表中已有的用户
		if (load != null && load.size() > 0) {
			for (DynamicObject dynamicObject : load.values()) {
				//判断用户对象不为空
				DynamicObject user = dynamicObject.getDynamicObject("user");
				if (user != null) {
					userIDs.remove(user.getPkValue());
				}
			}
		}
		// 添加用户到授权用户差异表里
		if (!userIDs.isEmpty()) {
			MainEntityType type = EntityMetadataCache.getDataEntityType("lic_usergroupdif");
			DynamicObject[] dynamicObjects = new DynamicObject[userIDs.size()];
			int i = 0;
			for (Long userID : userIDs) {
				DynamicObject licGroupDif = new DynamicObject(type);
				licGroupDif.set("user", userID);
				licGroupDif.set("uid",userID2Uid.get(userID));
				dynamicObjects[i++] = licGroupDif;
			}
			SaveServiceHelper.save(type, dynamicObjects);
			logger.info("addUsers2LicGroupDif success : " + dynamicObjects.length);
		}
	}


	/**批量为用户分配通用许可
	 * @param groupNumber 许可分配编码
	 * @param userIds 用户id集合
	 * @return 最终分配成功的用户id
	 */
	public List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds){
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("lic_group", "id", new QFilter[] {new QFilter("number", "=", groupNumber)});
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return new ArrayList<>();
		}
		Object groupId = dynamicObjects[0].getPkValue();
		return addUserListByGroupId(groupId,userIds);
	}

	/**
	 * 分配通用许可并返回可用用户列表
	 *
	 * @param groupId
	 * @param userIds
	 * @return
	 */
	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
		// The legal person defaults to ASSIGN_USER_ID.
		return addUserListByGroupId(groupId,userIds,Long.valueOf(ASSIGN_USER_ID));
	}

	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
		// licenseFrom defaults to 4.
		return addUserListByGroupId(groupId,userIds,legalPersonID,4);
	}

	/**
	 * 分配通用许可并返回可用用户列表
	 * @param groupId
	 * @param userIds
	 * @return
	 */
	@Override
	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID, int licenseFrom) {
		logger.info("groupId:" + groupId + ",userIds:" + userIds + ",orgId:" + legalPersonID + ",licenseFrom:" + licenseFrom);
		String groupIdStr = String.valueOf(groupId);
		Long groupIdL = null;
		// The group id is checked before the user list. A non-numeric id returns the immutable
		// Collections.EMPTY_LIST, even when the list is empty.
		try {
			groupIdL = Long.parseLong(groupIdStr);
		}catch (Exception ignored){
			return Collections.EMPTY_LIST;
		}
		Set<Long> groupIdLs = new HashSet<>(1);
		groupIdLs.add(groupIdL);
		if (CollectionUtils.isEmpty(userIds)) {
			return new ArrayList<>(0);
		}
		Set<Long> userIdLs = new HashSet<>(userIds.size());
		for (Long userId : userIds) {
			userIdLs.add(userId);
		}
		List<LicenseError> licenseErrors = UserLicGroupUtil.addUserGroupsById(userIdLs, groupIdLs, legalPersonID, licenseFrom, true);
		if (!CollectionUtils.isEmpty(licenseErrors)) {
			for (LicenseError licenseError : licenseErrors) {
				// Removes by value because getId is taken as the rejected user's id. Duplicates in
				// userIds lose only one occurrence per error.
				userIds.remove(licenseError.getId());
			}
		}
		return userIds;
	}

	/**
	 * newAssignedCount is a delta: it is added to assignedcount and subtracted from remaincount.
	 * Only the first detail matching the group is changed and saved.
	 */
	private void updateLicDetail(Object groupId,int newAssignedCount){
		QFilter groupFilter = new QFilter("lic_licensedetail.group","=",groupId);
		String selectFields = "lic_licensedetail.group,lic_licensedetail.remaincount, lic_licensedetail.assignedcount, lic_licensedetail.totalcount";
		DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license",selectFields,groupFilter.toArray());
		if (null == license){
			return;
		}
		DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
		for (DynamicObject licDetail : licDetails){
			if (!groupId.toString().equals(licDetail.getDynamicObject("group").getPkValue().toString())){
				continue;
			}
			int assignedCount = licDetail.getInt("assignedcount");
			int remainCount = licDetail.getInt("remaincount");
			licDetail.set("assignedcount",newAssignedCount + assignedCount);
			licDetail.set("remaincount",remainCount - newAssignedCount);
			SaveServiceHelper.save(new DynamicObject[]{license});
			break;
		}

	}

	/**
	 * Returns the seats still free for a group. Example: remaincount 10, legal-person quota 8
	 * assigned minus 5 used gives min 3. Two records with syncstatus other than 1 then leave 1.
	 */
	private int getRemainCount(Long groupId, boolean isPubCloud, Long legalPerson){
		if (LicenseUtil.isHighAvailabilityMode()){// 高可用模式通过位图获取已分配数
			Map<Long, Integer> groupAssign = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId));
			// An empty allocation map gives 0 rather than the total.
			if (CollectionUtils.isEmpty(groupAssign)) {
				return 0;
			}
			// High-availability mode reads the assigned count from the bitmap, so remaincount and
			// the legal-person quota are not consulted.
			return LicenseServiceHelper.getTotalNumber(groupId) - groupAssign.get(groupId);
		}
		boolean enableLegalPersonAssign = LicenseServiceUtil.isEnableLegalPersonAssign();
		QFilter groupFilter = new QFilter("lic_licensedetail.group","=",groupId);
		DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license","lic_licensedetail.group,lic_licensedetail.remaincount",groupFilter.toArray());
		if (null == license){
			return 0;
		}
		int remain = 0;
		DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
		for (DynamicObject licDetail : licDetails){
			if (groupId.toString().equals(licDetail.getDynamicObject("group").getPkValue().toString())){
				remain = licDetail.getInt("remaincount");
				// Records not yet in sync status 1 already hold a seat that remaincount does not
				// reflect, so they are deducted.
				QFilter filter = new QFilter("group","=",groupId);
				filter.and("syncstatus","<>","1");
				if (enableLegalPersonAssign) {
					// 按法人分配时，取许可剩余量与法人剩余额度中较小的一个；法人无分配记录时剩余为0
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("lic_legalassign", "assignednum, usednum", new QFilter("group", "=", groupId).and("org", "=", legalPerson).toArray());
					if (dynamicObject == null) {
						return 0;
					}
					int assign = dynamicObject.getInt("assignednum");
					int used = dynamicObject.getInt("usednum");
					int last = assign - used;
					remain = Integer.min(remain,last);
					// With legal-person assignment only that org's pending records are deducted.
					filter.and("org","=",legalPerson);
				}
				// 扣除同步状态不为1的人员许可分组记录
				DynamicObjectCollection userGroup = QueryServiceHelper.query("lic_userlicensegroup", "id", filter.toArray());
				if (userGroup != null && !userGroup.isEmpty()) {
					// Returns at the first detail for the group.
					return remain - userGroup.size();
				}
			}
		}
		return remain;
	}
}
