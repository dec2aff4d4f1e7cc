package kd.bos.license.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Implements ILicenseService. Answers license questions for a user and a group using the bos_user
 * entity, LicenseCache and the group lists from LicenseGroupUtil.
 */
public class LicenseServiceImpl implements ILicenseService{
	private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);

	
	/**
	 * 获取分组信息
	 * @return 分组ID与分组名称的映射
	 */
	@Deprecated
	public static Map<String, String> getGroupInfo(){
		 // Keys are the decimal string of each group ID, e.g. 2 -> "2" and 186 -> "186", so
		 // lookups must use String.valueOf of the ID. Being a HashMap, iteration order is not the
		 // order of the puts below. A new map is built on every call, and each label is loaded
		 // through ResManager at that moment.
		 Map<String, String> groupInfo = new HashMap<>(45);
	        // shortData only feeds String.valueOf. Every ID used here, the largest being 187, fits
	        // in a short.
	        short shortData = 2;
	        groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("员工服务全员应用分组","LicenseServiceImpl_84","bos-mservice-license",new Object[0]));

			shortData = 3;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("商旅集成分组","LicenseServiceImpl_1","bos-mservice-license",new Object[0]));

			shortData = 4;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("财务会计专业分组","LicenseServiceImpl_2","bos-mservice-license",new Object[0]));

			shortData = 5;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("财务共享专业分组","LicenseServiceImpl_3","bos-mservice-license",new Object[0]));

			shortData = 6;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("多核算体系专业分组","LicenseServiceImpl_4","bos-mservice-license",new Object[0]));

			shortData = 7;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("财务多组织批量处理专业分组","LicenseServiceImpl_5","bos-mservice-license",new Object[0]));

			shortData = 8;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("智能RPA专业分组","LicenseServiceImpl_6","bos-mservice-license",new Object[0]));

			shortData = 9;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("供应商协同云专业分组","LicenseServiceImpl_7","bos-mservice-license",new Object[0]));

			shortData = 10;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("渠道云专业分组","LicenseServiceImpl_8","bos-mservice-license",new Object[0]));

			shortData = 11;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("流程服务云分组","LicenseServiceImpl_9","bos-mservice-license",new Object[0]));

			shortData = 12;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("数据服务云分组","LicenseServiceImpl_10","bos-mservice-license",new Object[0]));

			shortData = 13;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("开发服务运行时独立版分组","LicenseServiceImpl_11","bos-mservice-license",new Object[0]));

			shortData = 14;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("银企服务分组","LicenseServiceImpl_12","bos-mservice-license",new Object[0]));

			shortData = 15;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("身份认证分组","LicenseServiceImpl_13","bos-mservice-license",new Object[0]));

			shortData = 16;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("短信服务分组","LicenseServiceImpl_14","bos-mservice-license",new Object[0]));

			shortData = 17;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("地产项目云通用用户专业分组","LicenseServiceImpl_15","bos-mservice-license",new Object[0]));

			shortData = 18;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("建筑项目云通用用户专业分组","LicenseServiceImpl_85","bos-mservice-license",new Object[0]));

			shortData = 19;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("地产供应商门户专业分组","LicenseServiceImpl_17","bos-mservice-license",new Object[0]));

			shortData = 20;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("员工HR服务全员应用分组","LicenseServiceImpl_18","bos-mservice-license",new Object[0]));

			shortData = 21;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("AI财务服务专业分组","LicenseServiceImpl_19","bos-mservice-license",new Object[0]));

			shortData = 22;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("资金云专业分组","LicenseServiceImpl_20","bos-mservice-license",new Object[0]));

			shortData = 23;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("企业绩效云专业分组","LicenseServiceImpl_21","bos-mservice-license",new Object[0]));

			shortData = 24;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("预算控制专业分组","LicenseServiceImpl_22","bos-mservice-license",new Object[0]));

			shortData = 25;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("供应链云专业分组","LicenseServiceImpl_23","bos-mservice-license",new Object[0]));

			shortData = 26;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("连接京东专业分组","LicenseServiceImpl_24","bos-mservice-license",new Object[0]));

			shortData = 27;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("采购商城专业分组","LicenseServiceImpl_25","bos-mservice-license",new Object[0]));

			shortData = 28;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("供应商门户专业分组","LicenseServiceImpl_26","bos-mservice-license",new Object[0]));

			shortData = 29;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("促销管理专业分组","LicenseServiceImpl_27","bos-mservice-license",new Object[0]));

			shortData = 30;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("返利管理专业分组","LicenseServiceImpl_28","bos-mservice-license",new Object[0]));

			shortData = 31;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("核心人力云专业分组","LicenseServiceImpl_29","bos-mservice-license",new Object[0]));

			shortData = 32;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("玩美入职专业分组","LicenseServiceImpl_30","bos-mservice-license",new Object[0]));

			shortData = 33;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("薪酬福利云专业分组","LicenseServiceImpl_31","bos-mservice-license",new Object[0]));

			shortData = 34;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("基础税务专业分组","LicenseServiceImpl_32","bos-mservice-license",new Object[0]));

			shortData = 35;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("小税种专业分组","LicenseServiceImpl_33","bos-mservice-license",new Object[0]));

			shortData = 36;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("专业税务企业所得税分组","LicenseServiceImpl_34","bos-mservice-license",new Object[0]));

			shortData = 37;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("专业税务风险管控分组","LicenseServiceImpl_35","bos-mservice-license",new Object[0]));

			shortData = 38;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("项目云专业分组","LicenseServiceImpl_36","bos-mservice-license",new Object[0]));

			shortData = 39;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("开发服务运行时融合版全员应用分组","LicenseServiceImpl_37","bos-mservice-license",new Object[0]));

			shortData = 40;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("开发服务运行时融合版专业应用分组","LicenseServiceImpl_38","bos-mservice-license",new Object[0]));

			shortData = 41;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("集成服务云分组","LicenseServiceImpl_39","bos-mservice-license",new Object[0]));

			shortData = 42;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("英文语言包分组","LicenseServiceImpl_40","bos-mservice-license",new Object[0]));

			shortData = 43;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("繁体语言包分组","LicenseServiceImpl_41","bos-mservice-license",new Object[0]));

			shortData = 44;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("供应链多组织批量处理专业分组","LicenseServiceImpl_42","bos-mservice-license",new Object[0]));

			shortData = 186;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("注册用户信息由产品端定期上传分组","LicenseServiceImpl_81","bos-mservice-license",new Object[0]));

			shortData = 187;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("注册用户信息不上传分组","LicenseServiceImpl_79","bos-mservice-license",new Object[0]));
			
			shortData = 96;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("会计电子档案归档专业分组","LicenseServiceImpl_86","bos-mservice-license",new Object[0]));
			
            shortData = 87;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("其他税种专业分组","LicenseServiceImpl_87","bos-mservice-license",new Object[0]));

            shortData = 88;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("税务管控专业分组","LicenseServiceImpl_88","bos-mservice-license",new Object[0]));

            shortData = 89;
            // ID 89 reuses resource key LicenseServiceImpl_20, the same label as ID 22, so two
            // keys share one display name and a label cannot be mapped back to a single ID.
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("资金云专业分组","LicenseServiceImpl_20","bos-mservice-license",new Object[0]));

            shortData = 93;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("跨境银企支付专业分组","LicenseServiceImpl_89","bos-mservice-license",new Object[0]));

            shortData = 94;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("资金云多组织批量处理专业分组","LicenseServiceImpl_90","bos-mservice-license",new Object[0]));
            
            shortData = 99;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("营销费用专业分组","LicenseServiceImpl_91","bos-mservice-license",new Object[0]));
        // From here on the IDs are not in ascending order. Putting an ID that is already present
        // would silently replace the earlier label, so check the whole list before adding one.
        shortData = 66;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("建筑招标管理专业分组","LicenseServiceImpl_92","bos-mservice-license",new Object[0]));
            shortData = 67;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("建筑供应商门户专业分组","LicenseServiceImpl_93","bos-mservice-license",new Object[0]));
             shortData = 68;
            groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("智能数据洞察专业分组","LicenseServiceImpl_94","bos-mservice-license",new Object[0]));
			 shortData = 48;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("开发服务运行时融合版外部应用分组","LicenseServiceImpl_95","bos-mservice-license",new Object[0]));
			 shortData = 58;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("对话机器人平台分组","LicenseServiceImpl_96","bos-mservice-license",new Object[0]));
			 shortData = 59;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("对话机器人平台运行时专业分组","LicenseServiceImpl_97","bos-mservice-license",new Object[0]));
			
			shortData = 60;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("英文语言包","LicenseServiceImpl_98","bos-mservice-license",new Object[0]));

			shortData = 61;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("繁体语言包","LicenseServiceImpl_99","bos-mservice-license",new Object[0]));
			
            shortData = 101;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("审计文件导出专业分组","LicenseServiceImpl_100","bos-mservice-license",new Object[0]));
            shortData = 102;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("新租赁准则专业分组","LicenseServiceImpl_101","bos-mservice-license",new Object[0]));
            shortData = 104;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("管理会计云专业分组","LicenseServiceImpl_102","bos-mservice-license",new Object[0]));
            shortData = 106;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("电子回单服务专业分组","LicenseServiceImpl_103","bos-mservice-license",new Object[0]));
			shortData = 111;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("生产制造专业分组","LicenseServiceImpl_104","bos-mservice-license",new Object[0]));
			shortData = 116;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("车间执行专业分组","LicenseServiceImpl_105","bos-mservice-license",new Object[0]));
			shortData = 121;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("地产招标智能清单专业分组","LicenseServiceImpl_106","bos-mservice-license",new Object[0]));
			shortData = 122;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("地产合同智能清单专业分组","LicenseServiceImpl_107","bos-mservice-license",new Object[0]));
			shortData = 123;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("地产材料公司采购专业分组","LicenseServiceImpl_108","bos-mservice-license",new Object[0]));
			shortData = 124;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("地产供应商微门户专业分组","LicenseServiceImpl_109","bos-mservice-license",new Object[0]));
			
			shortData = 126;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("视觉识别服务分组","LicenseServiceImpl_110","bos-mservice-license",new Object[0]));
            shortData = 127;
			groupInfo.put(String.valueOf(shortData),ResManager.loadKDString("视觉识别服务运行时专业分组","LicenseServiceImpl_111","bos-mservice-license",new Object[0]));
            return groupInfo;
	}
	
	/**
     * @Description 判断用户是否激活
     * @param userID
     * @return java.lang.Boolean
     */
	public Boolean isUserActived(Long userID) {
        // The initial false is always overwritten by the loaded field.
        Boolean isUserActived = false;      
        // Precondition: userID must be the primary key of an existing bos_user record, because the
        // loaded object is read directly on the next line.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userID,"bos_user");// 用户实体
        isUserActived = loadSingle.getBoolean("isactived");// 用户是否激活
        return isUserActived;
       
    }
	/**
	 * 判断用户是否拥有某个许可组 
	 * 
	 */
	public LicenseCheckResult checkUserInGroup(Long userID, Long groupID) {

		// This instance is returned only on the null-user and no-license paths. On the licensed
		// path it is replaced by the object from checkGroupEffective.
		LicenseCheckResult checkResult = new LicenseCheckResult();

		// This version shortcut runs before the null-userID check. With version "1.0" and a mode
		// other than 2 or 4, a group not in the list returns true even for a null user. The bound
		// is inclusive, so 10000 takes the shortcut and 10001 does not. Calls that return here
		// write no log line.
		String productversion = this.getProductVersion();
		// 1.0版本且非模式2、4时，ID不超过10000的分组只校验许可分组列表中的分组
		if ("1.0".equals(productversion) && this.getModeType()!=2
				&& this.getModeType()!=4 && Long.compare(groupID, 10000L) <= 0 ){
			Map<String, String> groupList = LicenseGroupUtil.getLicenseGroup(null);
			// 不在许可分组列表中的分组直接视为有许可
			if (!groupList.containsKey(String.valueOf(groupID))) {
				// The shortcut result carries an empty message.
				return new LicenseCheckResult(Boolean.TRUE,"");
			}
		}

		Boolean hasLicense = false;
		if (userID == null) {
			checkResult.setHasLicense(hasLicense);
			checkResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121",
					"bos-mservice-license", new Object[0]));
			return checkResult;
		}

		//判断许可分组
		if(isLicenseGroupUDD(groupID)) {
			hasLicense = true;
		}else {
			//判断缓存的用户分组，未命中时再判断是否是通用分组
			List<Long> lstGroupIDs =new ArrayList<>(1);
			// The cache is asked about this one group only. Membership is tested on the ID's
			// string form, e.g. 25 -> "25", and a null set counts as a miss.
			lstGroupIDs.add(groupID);
			Set<String> usearGroupSet =LicenseCache.getUserLicenseGroups(userID, lstGroupIDs);
			if(usearGroupSet != null && usearGroupSet.contains(groupID.toString())) {
				hasLicense = true;
			}else {
				Map<String, String> groupList = LicenseGroupUtil.getLicenseGroup("2");
				if (groupList.containsKey(String.valueOf(groupID))) {
					hasLicense = true;
				}
			}
		}
		

		if (hasLicense) {
			// The flag and message returned are whatever checkGroupEffective produces. Everything
			// set on checkResult earlier is discarded.
			checkResult = this.checkGroupEffective(groupID);
		}else {
			// hasLicense is never set on this path, so the flag keeps the initial value of a new
			// LicenseCheckResult and only the message changes. %1$s receives the group name looked
			// up by the ID's string form.
			checkResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144",
					"bos-mservice-license", new Object[0]),this.getGroupName(groupID+"")));
		}		
		// Reached only by calls that pass the version shortcut and the null check. Both early
		// returns above skip this log line.
		logger.info("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}",
				new Object[]{ userID, groupID, checkResult.getHasLicense(),checkResult.getMsg()});

		return checkResult;
	}

}
