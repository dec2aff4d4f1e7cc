package kd.bos.license.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import java.util.HashMap;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Date;
import java.util.HashSet;
import java.util.StringJoiner;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.bean.LicenseGroupCtrl;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseConfigUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import com.alibaba.fastjson.JSON;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.LicenseLogUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserIndexUtil;
import kd.bos.license.util.UserLicGroupUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ProductGroup;
import com.alibaba.fastjson.JSONObject;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Iterator;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.NextCloud;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicGroupRuntimeUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.login.utils.TransferUtil;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.HttpClientUtils;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.gray.MetaGrayInfo;
import kd.bos.exception.ErrorPageCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseCheckLogDetail;
import kd.bos.license.config.RSAUtil;
import kd.bos.list.MobileListShowParameter;
import kd.bos.metagray.MetaGrayService;
import kd.bos.mvc.SessionManager;
import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import com.alibaba.fastjson.JSONArray;
import kd.bos.entity.param.AppParam;
import kd.bos.license.util.LicenseMCApiUtil;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import java.util.Locale;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.permission.model.AdminInfo;
import java.util.Map.Entry;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.api.bean.LicenseGroupInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.message.api.SmsUsingQuantities;

/**
 * Keeps no per-call state in fields. Apart from UPLOAD_REG_USER, every field is a static constant
 * or lookup table, and license data is fetched from LicenseCache, LicenseCacheMrg or the database
 * on each call.
 */
public class LicenseServiceImpl implements ILicenseService {
   private static final String ENTITY_BOS_USER = "bos_user";
   private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);
   private static final String ENTITY_REGUSER_LOG = "lic_reguserlog";
   private static final String ENTITY_USERBITMAPINDEX = "lic_userbitmapindex";
   private static final String PROPERTY_OP_NAME = "opname";
   private static final String PROPERTY_OP_DESCRIPTION = "opdescription";
   private static final String PROPERTY_OP_TIME = "optime";
   private static final String PROPERTY_USER = "user";
   /**
    * checkEntityMaxData compares against the literal 500, the same value, rather than reading this
    * constant.
    */
   private static final int MAX_DATA = 500;
   /**
    * The syncstatus value that getCloudUserInfo() treats as awaiting upload and that
    * getRemainNumber subtracts from the remaining count; those queries use the literal "2"
    * directly.
    */
   public static final String SYNCSTATUS = "2";
   public static final String SPLIT = "_SPLIT_";
   private static final String ENTITY_LIC_USER_GROUP = "lic_userlicensegroup";
   private static final String LIC_MODULE = "lic_module";
   /**
    * Operation label for upload-sync log entries, written by getCloudUserInfo(String) and
    * analysisDBUser. Because it is an instance field, it is localised through ResManager once,
    * when the service object is constructed, not per request.
    */
   private String UPLOAD_REG_USER = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]);
   private static final String FMODEL_TYPE_BASE_FORM = "base";
   //控制忽略的常量
   private static List<String> ignoreModelTypes = Collections.singletonList(FMODEL_TYPE_BASE_FORM);
   /**
    * Two model-type rules feed isIgnoreLicense. ignoreModelTypes, which holds only the base model
    * type, skips the check outright. Forms of this parameter type are skipped only when the parent
    * page is one of the three parameter console forms named there.
    */
   private static String IGNORE_MODEL_PARAM = "parameter";
   /**
    * Keys that checkLicenseRight(FormShowParameter, Map) writes into the caller's ret map on
    * refusal. That method spells them out as literals, so a rename here has to be repeated there.
    */
   private static final String CANCEL = "cancel";
   private static final String ERRORCODE = "errorCode";
   private static final String CANCEL_MESSAGE = "cancelMessage";
   private static final String PROP_PHONE = "phone";
   private static final String PROP_EMAIL = "email";
   private static final String PROP_NAME = "username";
   /**
    * 转换结果页面缓存KEY
    */
   public static final String ConvPageCacheKey_ConvertOperationResult = "ConvertOperationResult";
   /**
    * Group number looked up by checkMutiOrgQuery, which passes it to checkGroup and so to
    * checkPerformGroup. Only the group's validity is checked there, not the user.
    */
   private static final String GROUP_PRO_FSS = "PRO_FSS";
   /**
    * 忽略的appid
    */
   private static List<String> ignoreAppIds = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");
   /**
    * 需要控制下线的应用标识
    */
   private static List<String> offlineAppIds = Collections.singletonList("/DNEA3QW/ATD");
   /**
    * Total count that marks a group as unlimited. isLicenseGroupUDD tests the same value as a
    * literal, and getSubscribedGroupInfo flags such groups as UDD and shows their totals as not
    * limited.
    */
   private static final int UDD_GROUP_TOTAL_COUNT = 999999;
   /**
    * checkDevLicenseV4 uses three app lists. ignoreAppIds: when a control group passed and the
    * user's usertype list contains 3, that pass is returned without the CP_DEVB and form-config
    * checks; checkLicenseV2 applies the same rule. offlineAppIds: the app is checked even without
    * control groups, and if the group checks fail it may still pass, depending on
    * LicenseUtil.compareVersion("6.0", version). This third list behaves like offlineAppIds, but
    * only while InitailVersionServiceHelper.isInitailVersion(6) is false, and for entering the
    * check also only outside mode types 2 and 4.
    */
   private static List<String> offlineAppIdsByOldVersion = Arrays.asList("2AN7+R08B0/5", "0DUMFA=HL9S1", "101/NKY=9OLA", "eae607fb000152ac", "SE7/UZFDVIE");
   /**
    * User ids, compared as decimal strings, that notInBlackList rejects. Both getCloudUserInfo
    * overloads consult it before adding a user id, so these users are left out of the upload
    * payloads built there.
    */
   private static final List<String> blackList = Arrays.asList("1", "2", "3", "10");
   /**
    * Maps a form's isv to the product version from which module control starts in
    * checkByAppAndBizObj, replacing the 4.0 default. checkLicenseRight(userId, ...) also uses its
    * key set to route a form to checkByAppAndBizObj. Example: an isv mapped to 99 on product
    * version 7.0 gives 7.0 >= 99 false, so in mode 3 module checks are skipped; an isv mapped to 1
    * on version 2.1 gives true, so modules are checked. Collectors.toMap would throw on a repeated
    * key.
    */
   private static final Map<String, Float> kingdeeISVMap = Arrays.stream(new Object[][]{
           {"kingdee", 4F},
           {"gov", 99F},
           {"zwy", 99F},
           {"xn", 1F},
           {"kdxk", 1F},
   }).collect(Collectors.toMap(kv -> (String) kv[0], kv -> (Float) kv[1]));

   /**
    * 忽略许可控制的表单标识白名单
    */
   private static List<String> IGNORE_LICENSE_WHITE_LIST = new ArrayList<>(64);
   /**
    * 另一组忽略许可控制的表单标识白名单
    */
   private static List<String> IGNORE_LICENSE_WHITE_XK_LIST = new ArrayList<>(64);

   static {
      // Filled once during class initialisation and only read afterwards. This XK list is tested
      // in isIgnoreLicense against the parent form at each level walked, and it needs no
      // isIgnoreLicense custom parameter, so a form opened from any of these pages skips
      // licensing.
      IGNORE_LICENSE_WHITE_XK_LIST.add("moa_wftreelist");
      IGNORE_LICENSE_WHITE_XK_LIST.add("moa_wflist_mob");
      IGNORE_LICENSE_WHITE_XK_LIST.add("moa_wfapprovalpagedetail");
      IGNORE_LICENSE_WHITE_XK_LIST.add("moa_wflookuptrackdetail");
      IGNORE_LICENSE_WHITE_XK_LIST.add("qcmp_homepage");
      IGNORE_LICENSE_WHITE_XK_LIST.add("osr_homepage");

      IGNORE_LICENSE_WHITE_XK_LIST.add("barcm_scanedit_nosrc_m");
      IGNORE_LICENSE_WHITE_XK_LIST.add("barcm_scanedit_src_m");
      IGNORE_LICENSE_WHITE_XK_LIST.add("barcm_scanexcqty_m");
      IGNORE_LICENSE_WHITE_XK_LIST.add("mscm_routepage");
      // Entries from here on go to IGNORE_LICENSE_WHITE_LIST. isIgnoreLicense consults that list
      // only when the form carries isIgnoreLicense=true, and then either the entity or its parent
      // form being listed skips the check.
      IGNORE_LICENSE_WHITE_LIST.add("wf_msg_center");
      IGNORE_LICENSE_WHITE_LIST.add("wf_msg_content");
      IGNORE_LICENSE_WHITE_LIST.add("wf_apphome_new");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpage_bac");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpageview_bac");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalbill");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalbillmob");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpagemobile_bac");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpage_mob");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalmobileview_bac");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpageview_mob");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvaldealpagemobile");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalopiniondet_mob");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalprogresspage");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalrejectmobile");
      IGNORE_LICENSE_WHITE_LIST.add("wf_feedbackmobile");
      IGNORE_LICENSE_WHITE_LIST.add("wf_viewflowchartmobile");
      IGNORE_LICENSE_WHITE_LIST.add("wf_openbills");
      IGNORE_LICENSE_WHITE_LIST.add("wf_testinginput");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpageud_tile");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpageud_tifull");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpageud_float");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalpageud_flofull");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalbill_view");
      IGNORE_LICENSE_WHITE_LIST.add("wf_approvalbillmob_view");
      IGNORE_LICENSE_WHITE_LIST.add("bpm_apphome_grid");
      IGNORE_LICENSE_WHITE_LIST.add("bpm_billrelation_graph");
      IGNORE_LICENSE_WHITE_LIST.add("bpm_viewflowchart");
      IGNORE_LICENSE_WHITE_LIST.add("task_approval_spilt");
      IGNORE_LICENSE_WHITE_LIST.add("task_quality_docheck");
      IGNORE_LICENSE_WHITE_LIST.add("task_quality_dorectify");
      IGNORE_LICENSE_WHITE_LIST.add("task_quality_doreview");
      IGNORE_LICENSE_WHITE_LIST.add("task_approve");
      IGNORE_LICENSE_WHITE_LIST.add("eb_relevanceanalyze");
      IGNORE_LICENSE_WHITE_LIST.add("eb_relexecuterecord");
      IGNORE_LICENSE_WHITE_LIST.add("eb_relexecuterecord_nbg");
      IGNORE_LICENSE_WHITE_LIST.add("eb_bgavailbalance");
   }


	/**
	 * 获取分组信息
	 * @return 分组ID与分组名称的映射
	 */
	@Deprecated
	public static Map<String, String> getGroupInfo(){
		 // Builds a fresh map on every call; the capacity 45 is only a sizing hint. Names come
		 // from ResManager, so they are in the language of the current request. No id is put
		 // twice, so each put below adds one entry.
		 Map<String, String> groupInfo = new HashMap<>(45);
	        // groupId only feeds String.valueOf. Every ID used here, the largest being 187, fits
	        // in a short.
	        short groupId = 2;
	        groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("员工服务全员应用分组","LicenseServiceImpl_84","bos-mservice-license",new Object[0]));

			groupId = 3;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("商旅集成分组","LicenseServiceImpl_1","bos-mservice-license",new Object[0]));

			groupId = 4;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("财务会计专业分组","LicenseServiceImpl_2","bos-mservice-license",new Object[0]));

			groupId = 5;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("财务共享专业分组","LicenseServiceImpl_3","bos-mservice-license",new Object[0]));

			groupId = 6;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("多核算体系专业分组","LicenseServiceImpl_4","bos-mservice-license",new Object[0]));

			groupId = 7;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("财务多组织批量处理专业分组","LicenseServiceImpl_5","bos-mservice-license",new Object[0]));

			groupId = 8;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("智能RPA专业分组","LicenseServiceImpl_6","bos-mservice-license",new Object[0]));

			groupId = 9;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("供应商协同云专业分组","LicenseServiceImpl_7","bos-mservice-license",new Object[0]));

			groupId = 10;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("渠道云专业分组","LicenseServiceImpl_8","bos-mservice-license",new Object[0]));

			groupId = 11;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("流程服务云分组","LicenseServiceImpl_9","bos-mservice-license",new Object[0]));

			groupId = 12;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("数据服务云分组","LicenseServiceImpl_10","bos-mservice-license",new Object[0]));

			groupId = 13;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("开发服务运行时独立版分组","LicenseServiceImpl_11","bos-mservice-license",new Object[0]));

			groupId = 14;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("银企服务分组","LicenseServiceImpl_12","bos-mservice-license",new Object[0]));

			groupId = 15;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("身份认证分组","LicenseServiceImpl_13","bos-mservice-license",new Object[0]));

			groupId = 16;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("短信服务分组","LicenseServiceImpl_14","bos-mservice-license",new Object[0]));

			groupId = 17;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("地产项目云通用用户专业分组","LicenseServiceImpl_15","bos-mservice-license",new Object[0]));

			groupId = 18;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("建筑项目云通用用户专业分组","LicenseServiceImpl_85","bos-mservice-license",new Object[0]));

			groupId = 19;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("地产供应商门户专业分组","LicenseServiceImpl_17","bos-mservice-license",new Object[0]));

			groupId = 20;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("员工HR服务全员应用分组","LicenseServiceImpl_18","bos-mservice-license",new Object[0]));

			groupId = 21;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("AI财务服务专业分组","LicenseServiceImpl_19","bos-mservice-license",new Object[0]));

			groupId = 22;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("资金云专业分组","LicenseServiceImpl_20","bos-mservice-license",new Object[0]));

			groupId = 23;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("企业绩效云专业分组","LicenseServiceImpl_21","bos-mservice-license",new Object[0]));

			groupId = 24;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("预算控制专业分组","LicenseServiceImpl_22","bos-mservice-license",new Object[0]));

			groupId = 25;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("供应链云专业分组","LicenseServiceImpl_23","bos-mservice-license",new Object[0]));

			groupId = 26;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("连接京东专业分组","LicenseServiceImpl_24","bos-mservice-license",new Object[0]));

			groupId = 27;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("采购商城专业分组","LicenseServiceImpl_25","bos-mservice-license",new Object[0]));

			groupId = 28;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("供应商门户专业分组","LicenseServiceImpl_26","bos-mservice-license",new Object[0]));

			groupId = 29;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("促销管理专业分组","LicenseServiceImpl_27","bos-mservice-license",new Object[0]));

			groupId = 30;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("返利管理专业分组","LicenseServiceImpl_28","bos-mservice-license",new Object[0]));

			groupId = 31;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("核心人力云专业分组","LicenseServiceImpl_29","bos-mservice-license",new Object[0]));

			groupId = 32;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("玩美入职专业分组","LicenseServiceImpl_30","bos-mservice-license",new Object[0]));

			groupId = 33;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("薪酬福利云专业分组","LicenseServiceImpl_31","bos-mservice-license",new Object[0]));

			groupId = 34;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("基础税务专业分组","LicenseServiceImpl_32","bos-mservice-license",new Object[0]));

			groupId = 35;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("小税种专业分组","LicenseServiceImpl_33","bos-mservice-license",new Object[0]));

			groupId = 36;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("专业税务企业所得税分组","LicenseServiceImpl_34","bos-mservice-license",new Object[0]));

			groupId = 37;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("专业税务风险管控分组","LicenseServiceImpl_35","bos-mservice-license",new Object[0]));

			groupId = 38;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("项目云专业分组","LicenseServiceImpl_36","bos-mservice-license",new Object[0]));

			groupId = 39;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("开发服务运行时融合版全员应用分组","LicenseServiceImpl_37","bos-mservice-license",new Object[0]));

			groupId = 40;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("开发服务运行时融合版专业应用分组","LicenseServiceImpl_38","bos-mservice-license",new Object[0]));

			groupId = 41;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("集成服务云分组","LicenseServiceImpl_39","bos-mservice-license",new Object[0]));

			groupId = 42;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("英文语言包分组","LicenseServiceImpl_40","bos-mservice-license",new Object[0]));

			groupId = 43;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("繁体语言包分组","LicenseServiceImpl_41","bos-mservice-license",new Object[0]));

			groupId = 44;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("供应链多组织批量处理专业分组","LicenseServiceImpl_42","bos-mservice-license",new Object[0]));

			// From here on the ids are no longer consecutive and are not added in numeric order.
			// The order does not matter, since HashMap keeps no insertion order.
			groupId = 186;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("注册用户信息由产品端定期上传分组","LicenseServiceImpl_81","bos-mservice-license",new Object[0]));

			groupId = 187;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("注册用户信息不上传分组","LicenseServiceImpl_79","bos-mservice-license",new Object[0]));
			
			groupId = 96;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("会计电子档案归档专业分组","LicenseServiceImpl_86","bos-mservice-license",new Object[0]));
			
            groupId = 87;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("其他税种专业分组","LicenseServiceImpl_87","bos-mservice-license",new Object[0]));

            groupId = 88;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("税务管控专业分组","LicenseServiceImpl_88","bos-mservice-license",new Object[0]));

            groupId = 89;
            // Group 89 reuses resource key LicenseServiceImpl_20, the same key as group 22, so
            // both ids map to the same display name.
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("资金云专业分组","LicenseServiceImpl_20","bos-mservice-license",new Object[0]));

            groupId = 93;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("跨境银企支付专业分组","LicenseServiceImpl_89","bos-mservice-license",new Object[0]));

            groupId = 94;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("资金云多组织批量处理专业分组","LicenseServiceImpl_90","bos-mservice-license",new Object[0]));
            
            groupId = 99;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("营销费用专业分组","LicenseServiceImpl_91","bos-mservice-license",new Object[0]));
        groupId = 66;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("建筑招标管理专业分组","LicenseServiceImpl_92","bos-mservice-license",new Object[0]));
            groupId = 67;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("建筑供应商门户专业分组","LicenseServiceImpl_93","bos-mservice-license",new Object[0]));
             groupId = 68;
            groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("智能数据洞察专业分组","LicenseServiceImpl_94","bos-mservice-license",new Object[0]));
			 groupId = 48;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("开发服务运行时融合版外部应用分组","LicenseServiceImpl_95","bos-mservice-license",new Object[0]));
			 groupId = 58;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("对话机器人平台分组","LicenseServiceImpl_96","bos-mservice-license",new Object[0]));
			 groupId = 59;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("对话机器人平台运行时专业分组","LicenseServiceImpl_97","bos-mservice-license",new Object[0]));
			
			groupId = 60;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("英文语言包","LicenseServiceImpl_98","bos-mservice-license",new Object[0]));

			groupId = 61;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("繁体语言包","LicenseServiceImpl_99","bos-mservice-license",new Object[0]));
			
            groupId = 101;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("审计文件导出专业分组","LicenseServiceImpl_100","bos-mservice-license",new Object[0]));
            groupId = 102;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("新租赁准则专业分组","LicenseServiceImpl_101","bos-mservice-license",new Object[0]));
            groupId = 104;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("管理会计云专业分组","LicenseServiceImpl_102","bos-mservice-license",new Object[0]));
            groupId = 106;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("电子回单服务专业分组","LicenseServiceImpl_103","bos-mservice-license",new Object[0]));
			groupId = 111;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("生产制造专业分组","LicenseServiceImpl_104","bos-mservice-license",new Object[0]));
			groupId = 116;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("车间执行专业分组","LicenseServiceImpl_105","bos-mservice-license",new Object[0]));
			groupId = 121;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("地产招标智能清单专业分组","LicenseServiceImpl_106","bos-mservice-license",new Object[0]));
			groupId = 122;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("地产合同智能清单专业分组","LicenseServiceImpl_107","bos-mservice-license",new Object[0]));
			groupId = 123;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("地产材料公司采购专业分组","LicenseServiceImpl_108","bos-mservice-license",new Object[0]));
			groupId = 124;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("地产供应商微门户专业分组","LicenseServiceImpl_109","bos-mservice-license",new Object[0]));
			
			groupId = 126;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("视觉识别服务分组","LicenseServiceImpl_110","bos-mservice-license",new Object[0]));
            groupId = 127;
			groupInfo.put(String.valueOf(groupId),ResManager.loadKDString("视觉识别服务运行时专业分组","LicenseServiceImpl_111","bos-mservice-license",new Object[0]));
            return groupInfo;
	}
	
	/**
     * @Description 判断用户是否激活
     * @param userID
     * @return java.lang.Boolean
     */
	public Boolean isUserActived(Long userID) {
        // Loads the full bos_user record for the id only to read its isactived flag.
        // verifyCloudCode is the method in this class that sets that flag to true, after a
        // successful cloud verification.
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userID,"bos_user");// 用户实体
        return loadSingle.getBoolean("isactived");// 用户是否激活
       
    }
	/**
	 * 判断用户是否拥有某个许可组 
	 * 
	 */
	public LicenseCheckResult checkUserInGroup(Long userID, Long groupID) {

		// Two-argument check that writes no check-log entries. It first returns a pass for
		// unlisted low-id groups on the old versions. Otherwise it decides whether the user holds
		// the group and, if so, hands over to checkGroupEffective(groupId), which adds the date,
		// count and circuit-breaker rules; the result object built here is then discarded.
		LicenseCheckResult checkResult = new LicenseCheckResult();

		// getProductVersion already folds 0.1 and 1.5 into 1.0, so this early pass covers all
		// three old versions. Mode types 2 and 4 never take it.
		String productversion = this.getProductVersion();
		// 1.0版本且非模式2、4时，ID不超过10000的分组只校验许可分组列表中的分组
		if ("1.0".equals(productversion) && this.getModeType()!=2
				&& this.getModeType()!=4 && Long.compare(groupID, 10000L) <= 0 ){
			// Example: on version 1.0 in mode 3, group 5 passes at once when getLicenseGroup(null)
			// has no key "5". Group 10001 never takes this route, because only ids up to 10000
			// qualify.
			Map<String, String> groupList = LicenseGroupUtil.getLicenseGroup(null);
			// 不在许可分组列表中的分组直接视为有许可
			if (!groupList.containsKey(String.valueOf(groupID))) {
				return new LicenseCheckResult(Boolean.TRUE,"");
			}
		}

		Boolean hasLicense = false;
		// This null check comes after the early pass, so for unlisted groups on old versions a
		// null user still passes. From here on, a null user is refused with its own message.
		if (userID == null) {
			checkResult.setHasLicense(hasLicense);
			checkResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121",
					"bos-mservice-license", new Object[0]));
			return checkResult;
		}

		//判断许可分组
		if(isLicenseGroupUDD(groupID)) {
			// An unlimited group (total count 999999, see isLicenseGroupUDD) counts as held by
			// every user, so no assignment lookup is made.
			hasLicense = true;
		}else {
			//判断缓存的用户分组，未命中时再判断是否是通用分组
			List<Long> lstGroupIDs =new ArrayList<>(1);
			lstGroupIDs.add(groupID);
			// Only this one group is requested from the per-user cache. A null set, or one that
			// lacks the id, falls back to getLicenseGroup("2"), whose groups count as held without
			// any assignment.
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
			// checkGroupEffective returns a new result, so its message (empty on success) replaces
			// anything set above. A user holding an expired group is therefore refused with the
			// generic no-license text.
			checkResult = this.checkGroupEffective(groupID);
		}else {
			// getGroupName may query lic_group when the id is not in the known-group map, so even
			// a refusal can cost a database read.
			checkResult.setMsg(String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。", "LicenseServiceImpl_144",
					"bos-mservice-license", new Object[0]),this.getGroupName(groupID+"")));
		}		
		// Logged at info on every call, whereas the five-argument overload logs at debug.
		logger.info("LicenseServiceImpl.checkUserInGroup:userID={},groupID={},hasLicense={},msg={}",
				new Object[]{ userID, groupID, checkResult.getHasLicense(),checkResult.getMsg()});

		return checkResult;
	}


	/**
	 * Five-argument check used by the module, ISV and dev-runtime paths. Unlike the two-argument
	 * form, it refuses early when the group has no begin or end date, and it passes the dates it
	 * read on to checkGroupEffective so they are not read twice. It also adds refusal reasons to
	 * the thread's LicenseCheckLog. writeCheckLog controls only the missing-assignment entry; the
	 * other entries are written regardless.
	 */
	@Override
	public LicenseCheckResult checkUserInGroup(Long userID, Long groupID, String bizAppId, String entityTypeId,
											   boolean writeCheckLog) {
		// The name is resolved before any early return, so every call pays for getGroupName,
		// including its possible lic_group query.
		String groupName = getGroupName(String.valueOf(groupID));
		LicenseCheckResult checkResult = new LicenseCheckResult();

		// 1.0版本（非星空模式）中，id不大于10000且不在许可分组列表中的分组直接通过
		String productversion = getProductVersion();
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
		if (beginDate == null || expdate == null) {
			// This entry passes true instead of writeCheckLog, so a group that was not purchased
			// is recorded even when the caller asked for no check log. addLicenseCheckLog still
			// needs showCheckLogForm() to be on and a thread-cache log to exist.
			addLicenseCheckLog(bizAppId, entityTypeId, true, String
					.format(ResManager.loadKDString("租户未购买“%s”许可。",
							"LicenseServiceImpl_152", "bos-mservice-license"), groupName),"info");
			checkResult.setHasLicense(false);
			checkResult.setMsg(String
					.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。",
							"LicenseServiceImpl_144", "bos-mservice-license"), groupName));
			return checkResult;
		}
		// From here the flow mirrors the two-argument overload: the unlimited-group test, then the
		// user's cached groups, then the assignment-free group list.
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
		if (hasLicense) {
			// The dates already read are handed over. checkGroupEffective re-reads them from the
			// cache only when either is null, which cannot happen on this path.
			checkResult = checkGroupEffective(groupID, groupName, bizAppId, entityTypeId, beginDate,expdate);
		} else {
			// Here writeCheckLog is honoured. checkByAppAndBizObj passes true, while
			// checkIsvProdLicense and checkDevLicenseV4 pass false, so only the first records that
			// the user lacks the assignment.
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
		// Group 13 gets a fixed older display name on versions 0.1, 1.0 and 1.5. Any other id is
		// looked up in the known-group map, then in lic_group by id, and finally falls back to a
		// generic word for group.
		String groupName;
		if ("13".equals(groupID)) {
			String productversion = getProductVersion();
			if ("1.0".equals(productversion) || "1.5".equals(productversion) || "0.1".equals(productversion)) {
				return ResManager.loadKDString("开发服务云分组",
						"LicenseServiceImpl_46", "bos-mservice-license");
			}
		}
		// An id not found in the map is passed to Long.valueOf for the lic_group query, so it must
		// be numeric; a non-numeric id throws NumberFormatException there.
		groupName = LicenseGroupUtil.getLicenseGroup(null).get(groupID);
		if (StringUtils.isBlank(groupName)) {
			// 非现有分组从数据库中查找
			DynamicObject[] load = BusinessDataServiceHelper.load("lic_group", "name",
					new QFilter[] { new QFilter("id", "=", Long.valueOf(groupID)) });
			if (load != null && load.length > 0) {
				// Only the first loaded row is used, and its name is taken in the current
				// language.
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
		// getProductInfo returns an empty map rather than null when no product rows exist, so the
		// default is normally reached through the missing-productversion check.
		Map<String, String> productInfo = getProductInfo();
		// Mode types 2 and 4 select the 2.1 default here, and the matching product row in
		// getProductInfo. Every other mode falls back to 7.0.
		int modeType = getModeType();
		boolean isXk = false;//默认不是星空模式
		if (2 == modeType || 4 == modeType)
			isXk = true;
		if (productInfo == null) {
			return isXk ? "2.1" : "7.0";
		}
		String productversion = productInfo.get("productversion");
		if (productversion == null) {
			return isXk ? "2.1" : "7.0";
		}
		// Example: a stored 1.5 or 0.1 returns 1.0, and a stored 7.0 is returned unchanged.
		// Callers such as checkUserInGroup compare against "1.0" and rely on this folding.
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
		// The public entry always checks as a standard product. The private overload with
		// isIsvProd true is reached only from checkIsvProdLicense.
		return checkByAppAndBizObj(bizAppID, bizObjID, userID, Boolean.FALSE);
	}
    /**
     * True as soon as one group passes checkGroupEffective(groupId), which looks at the group's
     * dates, total count, OEM license file and circuit breaker but not at the user. An empty list
     * gives false, which lets the gray check run in checkByAppAndBizObj.
     */
    private boolean anyGroupEffective( List<Long> registerGroupIds){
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
	/**
	 * Persists one lic_reguserlog row from the given log. A null log is ignored, and any failure
	 * is logged and swallowed, so callers cannot tell whether the row was saved.
	 */
	public void addLog(RegisterUserLog regUserLog) {
		if (null == regUserLog) {
			return;
		}
		try {
			DynamicObject regUserLogObj = BusinessDataServiceHelper.newDynamicObject("lic_reguserlog");
			logger.info("opname:" + regUserLog.getOptName() + "," + "opdescription" + ":" + regUserLog.getOpDescription()
					+ "," + "optime" + ":" + regUserLog.getOpTime() + "," + "user" + ":" + regUserLog.getUserID());
			regUserLogObj.set("opname", regUserLog.getOptName());
			regUserLogObj.set("opdescription", regUserLog.getOpDescription());
			regUserLogObj.set("optime", regUserLog.getOpTime());
			regUserLogObj.set("user", regUserLog.getUserID());
			SaveServiceHelper.save(new DynamicObject[] { regUserLogObj });
		} catch (Exception e) {
			logger.error("LicenseServiceHelper.addLog error.", e);
		}
	}

	// 将注册同步日志发布到mq队列
	@Override
	public void addLicSyncLog(LicenseSyncLog log) {
		// Logs with no detail entries are dropped without a message, so a sync run with nothing to
		// report publishes nothing. Publishing failures are logged and not rethrown.
		if (null == log) {
			logger.info("LicenseServiceImpl: null LicenseSyncLog do not publish");
			return;
		}

		try {
			List<LicenseSyncDetailLog> detailLogs = log.getLogs();
			if (detailLogs == null || detailLogs.isEmpty()) {
				return;
			}

			// A publisher is created per call on the base license_service queue and closed in
			// finally, even when publish throws.
			MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "license_service");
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
		// Order of checks: reject missing ids; honour the ctrl circuit breaker; read the groups
		// controlling this app/entity pair. With no groups, it retries under the form's owning app
		// or falls back to the runtime or gray checks. Otherwise it tries each group and returns
		// the first pass, applying module and version rules to registered groups. Finally it tries
		// the gray check and builds a combined refusal.
		LicenseCheckResult checkResult = new LicenseCheckResult();
		if (bizAppID == null || bizObjID == null) {
			checkResult.setHasLicense(false);
			checkResult.setMsg(ResManager.loadKDString("验证不通过，请联系管理员",
					"LicenseServiceImpl_48", "bos-mservice-license"));
			return checkResult;
		}

		// With the ctrl breaker open, the check fails closed when the cache version that
		// LicenseConfigUtil reports for the control-group cache type is blank. A non-blank version
		// lets the check continue as normal.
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

		// getLicenseGroupCtrl must return an object whose three sets are non-null, since they are
		// dereferenced without checks.
		LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppID, bizObjID);
		Set<Long> curVersionGroups= licenseGroupCtrl.getCurVersionGroups();
		Set<Long> latestVersionGroups =  licenseGroupCtrl.getLatestVersionGroups();//最新版本管控分组
		Set<String> modules = licenseGroupCtrl.getModules();
		logger.info("LicenseServiceImpl.checkByAppAndBizObj:bizAppID={},bizObjID={},userID={},isIsvProd={},curVerGroupId={},latestVersionGroups={},modules={}",
				bizAppID,bizObjID,userID,isIsvProd,curVersionGroups,latestVersionGroups,modules);
		if(curVersionGroups.isEmpty()&&latestVersionGroups.isEmpty()){

			// When the form belongs to another app, the whole check is redone under that app. In
			// the nested call the ids match, so this branch cannot recurse a second time.
			String appId = BizAppServiceHelp.getAppIdByFormNum(bizObjID);

			if (!bizAppID.equals(appId)) {
				return checkByAppAndBizObj(appId, bizObjID, userID, isIsvProd);
			}else{
				// For ISV products with no controlling group, the standard runtime license still
				// has to be held.
				if(isIsvProd){

					return checkStandardBOSRunTimeLicense(userID, bizAppID, bizObjID);
				}
			}
			checkResult.setHasLicense(true);
			checkResult.setMsg(ResManager.loadKDString("该应用没有分组,验证通过",
					"LicenseServiceImpl_49", "bos-mservice-license"));

			// 灰度投放，跟据用户组校验许可
			LicenseCheckResult licenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
			// A null gray result or a passing one keeps the no-group pass. Only a gray result that
			// refuses replaces it.
			if (null != licenseCheckResult && licenseCheckResult.getHasLicense() || null == licenseCheckResult)
				return checkResult;
			return licenseCheckResult;

		}
		String version = getProductVersion();
		String moduleName = null;
		// Builds the module label shown in messages: distinct non-blank module names, each quoted
		// and joined with a slash. If no name resolves, or the lookup throws, the app name is
		// used. Example: modules M1 and M2 both named X give just “X”, and an unnamed module adds
		// nothing.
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

		// Names from the known-group map take precedence over lic_group names when the group list
		// for messages is built.
		Map<String, String> licenseGroupMap = LicenseGroupUtil.getLicenseGroup(null);
			Set<String> licenseModules = LicenseCache.getLicenseModules();
		StringJoiner groupNameSJ=new StringJoiner("/");
		boolean isRegGroupCtrl=false;//是否校验了注册分组
		boolean isLatestVerCtrl=false;//是否最新版本的单据控制
		int modeType = getModeType();
		// Forms whose isv is not in the ISV version map, or that have no bos_formmeta row, keep
		// the 4.0 default start version.
		float moduleCtrlVer=4f;//默认从4.0控制
		String isv = null;
		DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","number,isv",new QFilter[] { new QFilter("number", "=", bizObjID) });
		if(formMeta!=null){
			isv=formMeta.getString("isv");
			Float ver=kingdeeISVMap.get(isv);
			if(ver != null)moduleCtrlVer = ver;
		}
		Set<Long> groupIds=new HashSet<>(4);
		// Current-version and latest-version groups are merged into one set. isLatestVerCtrl
		// records only that latest-version groups exist, not which group of the set is being
		// checked.
		if(!curVersionGroups.isEmpty()){
			groupIds.addAll(curVersionGroups);
		}
		if(!latestVersionGroups.isEmpty()){
			groupIds.addAll(latestVersionGroups);
			isLatestVerCtrl=true;
		}
		List<Long> registerGroupIds=new ArrayList<>(groupIds.size());
		for (Long groupId : groupIds) {
			// Every controlling group must exist in the group cache, because its name fallback and
			// its type are read from the returned row without a null check.
			DynamicObject group = LicenseCache.getGroupByID(groupId);
			String groupName=licenseGroupMap.get(groupId.toString());
			if(StringUtils.isBlank(groupName)){
				groupName=group.getString("name");
			}
			groupNameSJ.add(String.format("“%s”",groupName));
			Object type = group.get("type");

			// Type-2 groups are checked without any user. Only dates, total count and, in OEM
			// environments, the license-file period decide.
			if("2".equals(String.valueOf(type))){

				checkResult=checkGroupEffective(groupId,groupName,bizAppID,bizObjID,null,null);

			}else{
				// Any other type is a registered group. The user must hold it through
				// checkUserInGroup, and its id is remembered for the gray fallback below.
				try{
					isRegGroupCtrl=true;
					checkResult = checkUserInGroup(userID, groupId,bizAppID,bizObjID,true);
					registerGroupIds.add(groupId);
					if(checkResult.getHasLicense()){
						if(!isIsvProd){
							// Example: product version 5.0, start version 99 and mode 3 give 5.0
							// >= 99 false, so modules are not checked. The pass then stands unless
							// latest-version groups exist, which turns it into a missing-module
							// refusal. With version 7.0 and start 4.0, or in any mode other than
							// 3, licenseModuleCheck runs instead.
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
							// For ISV products the start version comes from the cache entry keyed
							// isv-prod rather than from the map. With no product or no version
							// cached, the module check is skipped and the group pass stands.
							String prod = LicenseCacheMrg.getCache(type4IsvBizObjProd, bizObjID);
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
					// Refusals of registered groups are also written to the application log
					// through writeLog, in addition to any entries in the check log.
					if(!checkResult.getHasLicense()){
						writeLog(bizAppID,bizObjID,checkResult.getMsg());
					}
				}catch (NumberFormatException e){
					// A product version or cached start version that does not parse as a float
					// ends this group's module handling. The group-check result is kept as it
					// stands and judged below.
					logger.error(e);
				}
			}
			// The first passing group wins, and the result carries the whole merged group set, not
			// just the passing id. checkLicenseRight(FormShowParameter, ...) reads this set to
			// decide whether a mobile page had controlling groups.
			if(checkResult.getHasLicense()){
				checkResult.setGroupIDs(groupIds);
				return checkResult;
			}
		}
		// 注册分组都不在有效期内时，再按灰度投放校验
		if (!anyGroupEffective(registerGroupIds)) {
			// 灰度投放，跟据用户组校验许可
			LicenseCheckResult licenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense(bizObjID);
			// Only a passing gray result is returned. A refusal or null falls through to the
			// combined message.
			if (null != licenseCheckResult && licenseCheckResult.getHasLicense())
				return licenseCheckResult;
		}
		// Reaching this point means every controlling group failed. The message built below
		// replaces whatever the last group set.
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
	 * Falls back to an empty string when loading the app throws, for example for an unknown id,
	 * and logs the failure with the id.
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
		// Changes checkResult only on refusal, so a group pass stands when at least one bought
		// module is valid now. Each module that is not bought, or not in period, adds its own
		// reason to the check log. One timestamp serves every module, so all are judged at the
		// same instant.
		Date now = new Date();
		Map<String, String> moduleNumber2Name = LicenseModuleUtil.getAllLicenseModuleName();
		String moduleName;
		for (String ctrlModuleNumber : ctrlModulesNumbers) {
			moduleName = moduleNumber2Name.get(ctrlModuleNumber);
			if (!buyModulesNumbers.contains(ctrlModuleNumber)) {
				addLicenseCheckLog(bizAppID, bizObjID, true, String
						.format(ResManager.loadKDString("没有购买“%1$s”模块许可。",
								"LicenseServiceImpl_154", "bos-mservice-license"), moduleName), "info");
				continue;
			}
			hasBuyModule = true;

			// The validity cache is fetched inside the loop, once per bought module, not once per
			// call.
			Map<String, List<Date[]>> module2ValidDate = LicenseCache.getLicenseModuleValidDateCache();
			String msg = checkModuleValid(ctrlModuleNumber, moduleName, module2ValidDate, now);
			// Modules after the first valid one are neither examined nor logged.
			if (StringUtils.isBlank(msg)) {
				moduleValid = true;
				//不需要继续写日志
				break;
			} else {
				addLicenseCheckLog(bizAppID, bizObjID, true, msg, "info");
			}
		}
		// Example: controls {A, B} and bought {B} with B expired give hasBuyModule true and
		// moduleValid false, so the out-of-period message. Bought {} gives the not-bought message.
		// B valid leaves the result as it was.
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


    /**
     * Returns an empty string when a period covers now, otherwise a reason. Keys of the validity
     * map are upper case, so the module number is upper-cased first. A module with no periods
     * counts as not bought.
     */
    private String checkModuleValid(String moduleNumber, String moduleName, Map<String, List<Date[]>> module2ValidDate, Date now) {
        List<Date[]> dates = module2ValidDate.get(moduleNumber.toUpperCase());
        if (CollectionUtils.isEmpty(dates)) {
            return String.format(ResManager.loadKDString("没有购买“%1$s”模块许可。", "LicenseServiceImpl_154", "bos-mservice-license"), moduleName);
        }
        // Periods are tested in list order, and the first one that meets any rule decides: open
        // now means valid, a begin not yet reached means not effective, an end already passed
        // means expired. Both bounds are strict, so a begin equal to now counts as not yet
        // effective.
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
        // A list whose periods all have null dates matches no rule and yields empty, which callers
        // treat as valid.
        return "";
    }

    /**
     * Starts from a refusal naming the group. It turns this into a pass only when begin < now <
     * end, the total count is positive and, in OEM environments, a cached license-file period also
     * covers now. Used where no check-log entries are wanted.
     */
    private LicenseCheckResult checkGroupEffective(Long groupId){
        LicenseCheckResult result = new LicenseCheckResult(false, String.format(ResManager.loadKDString("没有“%1$s”许可，请联系管理员。","LicenseServiceImpl_144", "bos-mservice-license"), getGroupName(groupId.toString())));
        // 看门狗机制
        if(LicenseCache.isCircuitBreaker("group")) {
            // With the group breaker open, every group is refused with the generic error before
            // any dates or counts are read.
            result.setHasLicense(false);
            result.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license"));
            return result;
        }
        
        Date expdate = LicenseCache.getExpireDateByGroup(groupId);
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        // Missing dates mean the group was not bought, so the default refusal is returned with no
        // log line.
        if (beginDate == null || expdate == null) {
            return result;
        }
        // getTotalNumber reads the group's runtime info and gives 0 when there is none, which
        // refuses the group even inside its dates.
        int totalNumber = getTotalNumber(groupId);
        Date now = new Date();
        if (expdate.after(now) && beginDate.before(now) && totalNumber > 0) {
        	if (!DevVerifyServiceHelper.isOEMEnv() || this.checkGroupLicFileEffective(groupId)) {
        		result.setHasLicense(true);
                result.setMsg("");
        	} 
        } 
        logger.info("LicenseServiceImpl.checkGroupEffective:result={},msg={},groupid={},beginDate={},expdate={},current={},total={}", result.getHasLicense(), result.getMsg(), groupId, beginDate, expdate, now, totalNumber);
        return result;
    }
    
    /**
     * Variant used when check-log entries are wanted. Dates may be passed in to skip a cache read;
     * null ones are read here. Groups that are not bought, expired or not yet effective each add a
     * reason to the thread's LicenseCheckLog.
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
        // These boxed flags only choose the log message; the pass test below recomputes the same
        // comparisons.
        Boolean after = expdate.after(now);
        Boolean before = beginDate.before(now);
        if (expdate.after(now) && beginDate.before(now) && totalNumber > 0) {
        	if (!DevVerifyServiceHelper.isOEMEnv() || this.checkGroupLicFileEffective(groupId)) {
                result.setHasLicense(true);
                result.setMsg("");
        	}
        } else {
        	// Example: begin yesterday, end tomorrow and total 0 make both flags true, so neither
        	// branch matches and an empty message is logged. An OEM file failure inside the window
        	// logs nothing at all.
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
    	
    	// False for a null id or when the cache holds no periods. Each entry holds the begin date
    	// at index 0 and the end date at index 1. An entry missing either date is skipped, and one
    	// entry that strictly contains now is enough.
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
     * Looks a group up by number; an unknown number gives a refusal asking to buy that group. On
     * version 1.0 a group absent from the known-group map passes, as in checkUserInGroup but in
     * every mode. Otherwise only the group's validity is checked, not the user.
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
        if ("1.0".equals(productversion)) {
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null );
            if (!licenseGroup.containsKey(String.valueOf(groupId))) {
                return new LicenseCheckResult(true,"");
            }
        }
        return checkGroupEffective(groupId);
    }
    /**
     * Resolves the CP_DEV group by number and requires that the user holds it through the
     * two-argument checkUserInGroup, then returns checkGroupEffective for that group. A missing
     * group gives the default refusal naming the dev-service group.
     */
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
            // A primary key that does not parse as a long is logged and gives the default refusal.
            Long groupID = Long.parseLong(group[0].getPkValue().toString());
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
     * Picks one product row from getProductInfos. Outside mode types 2 and 4 it takes the first
     * row carrying either of two fixed product ids; in those modes, the first row carrying a third
     * id; if no row matches, the first row. An empty map means no product was found.
     */
    public Map<String, String> getProductInfo() {
        List<Map<String, String>> productInfos = getProductInfos();
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap(0);
        }

        int modeType = this.getModeType();
        boolean isXk = false;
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

    /**
     * Builds one map per lic_license row of the Standard industry. For one fixed product id below
     * version 5.0 it also adds a copy with another prodid and product name. getProductInfo chooses
     * among these rows.
     */
    public List<Map<String, String>> getProductInfos() {
        List<Map<String, String>> productInfos = new ArrayList(2);
        Map<String, String> productInfo = new HashMap(16);
        String isMCStr = System.getProperty("isMC");
        boolean isMC = false;
        if(StringUtils.isNotBlank(isMCStr)){
            // Boolean.parseBoolean does not throw; any value other than true, in any case, counts
            // as false.
            try {
                isMC = Boolean.parseBoolean(isMCStr);
            } catch(Exception e){
                logger.error("getProductInfo isMCStr = " + isMCStr);
            }
        }
        if(isMC){
            // This synthetic row carries only productversion and softwarename, so readers of any
            // other key get null in this mode.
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
            // expdate must be set on every row, since Calendar.setTime and SimpleDateFormat.format
            // both need a non-null date.
            Date expDate = dynamicObject.getDate("expdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(expDate);
            productInfo.put("expdate", sdf.format(dynamicObject.getDate("expdate")));
            // Dates in or after the code's cutoff year are shown as unlimited in expdateDes, while
            // expdate keeps the real date.
            if (calendar.get(Calendar.YEAR) < 2099) {
                productInfo.put("expdateDes", sdf.format(dynamicObject.getDate("expdate")));
            } else {
                productInfo.put("expdateDes", ResManager.loadKDString("不限", "LicenseServiceImpl_129", "bos-mservice-license"));
            }
            productInfo.put("type", dynamicObject.getString("type"));

            String prodVer = dynamicObject.getString("productversion");
            productInfo.put("productversion", prodVer);
            String productName =ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license");
            // softwarename must be non-null, as startsWith and equals are called on it.
            if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                productName = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license");
            }
            productInfo.put("productName", productName);

            String productId = "";
            if (softwareName.equals("kingdee cloud 5.0 for education")) {
                productId = "1I6COPY94UBO";
            }

            // A linked product row overrides the prodid chosen from the software name and adds its
            // product tag.
            DynamicObject product = dynamicObject.getDynamicObject("prodid");
            if (product != null) {
                productId = product.getPkValue().toString();
                productInfo.put("productTag",product.getString("producttag"));
            }

            productInfo.put("prodid", productId);

            productInfo.put("sceneType", dynamicObject.getString("scenetype"));

                productInfos.add(productInfo);

            // prodVer must parse as a float whenever the product id matches. Example: 4.5 adds the
            // extra copy, 5.0 does not.
            if (productId.equals("1I6COPY94UBO") && Float.parseFloat(prodVer) < 5.0F) {
                //版本低于5.0时，额外返回一份星瀚的产品信息
                Map<String, String> constellation = new HashMap(productInfo.size());
                constellation.putAll(productInfo);
                constellation.put("prodid", "1I6CUBKTC4GY");
                constellation.put("productName", ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license"));
                productInfos.add(constellation);
            }
        }
        return productInfos;
    }

    public boolean isCosmic() {
        return !isSingleOrgManageMode();
    }
    
    public LicenseCheckResult checkGroup(String groupNumber) {
        return checkPerformGroup(groupNumber);
    }
    
    /**
     * The result depends only on the PRO_FSS group, checked through checkPerformGroup; the
     * arguments do not enter into it.
     */
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID) {
        return checkGroup("PRO_FSS");
    }
    
    /**
     * Counts every row in the entity's main table through its own DB route and reports whether
     * there are more than 500. Example: 500 rows give false, 501 give true. The table name comes
     * from the entity metadata alias.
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
        return (signText.intValue() > 500);
    }
    
    /**
     * Always takes the full release path, whatever the setting that disposeDisableUserLic
     * consults.
     */
    public void deleteUserLic(Set<Long> userIDs) {
        deletePubCloudUserLic(userIDs);
    }

	/**
	 * Default legal person id, held as a string, that the two-argument addUserListByGroupId passes
	 * on through the three-argument overload.
	 */
	private static final String ASSIGN_USER_ID = "100000";


	/**
	 * Handles disabled users in one of two ways. If LicenseServiceUtil reports that deleting
	 * disabled users' licenses is not enabled, their group rows are kept but marked (status 0,
	 * syncstatus 4, linked to a new sync log), the freed counts are returned to the license detail
	 * and their bitmap bits are cleared. Otherwise deletePubCloudUserLic deletes the rows. A null
	 * or empty set does nothing.
	 */
	public void disposeDisableUserLic(Set<Long> userIDs) {
		if (CollectionUtils.isEmpty(userIDs)) {
			return;
		}
		boolean enableDeleteDisenableUserLic = LicenseServiceUtil.isEnableDeleteDisenableUserLic();
		if (!enableDeleteDisenableUserLic) {
			try {
				LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
				// The log id is generated before anything is written, so that the UPDATE below can
				// stamp fsynclogid with it.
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
					// Every row with both a user and a group is marked, and counted per group so
					// that the license detail can be corrected by the same number.
					disEnableIds.add(dy.getPkValue());
					// 获取删除的人员的许可分组存进deleteUserLicMap里
					String groupIdStr = group.getPkValue().toString();
					Integer groupNum = deleteUserLicMap.get(Long.valueOf(groupIdStr));
					// Example: rows (u1,g1), (u2,g1) and (u1,g2) give {g1: 2, g2: 1}.
					deleteUserLicMap.put(Long.valueOf(groupIdStr),groupNum != null ? groupNum + 1 : 1);

					// One detail log per user, however many groups that user holds. The reason
					// text depends on whether the person is still enabled, and each entry is
					// recorded as unsuccessful.
					if (userIds.add(user.getLong("id"))) {
						LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
						licenseSyncDetailLog.setUser(user.getString("username"));
						licenseSyncDetailLog.setPhone(user.getString("phone"));
						licenseSyncDetailLog.setEmail(user.getString("email"));
						licenseSyncDetailLog.setLogType("3");
						licenseSyncDetailLog.setOperation(ResManager.loadKDString("许可状态变更", "LicenseServiceImpl_142",
								"bos-mservice-license"));
						licenseSyncDetailLog.setReason(enable ? forbiddenReason : disableReason);
						licenseSyncDetailLog.setDescription(ResManager.loadKDString("禁用人员自动释放许可", "LicenseSnapshotEngine_10", "bos-license-business"));
						licenseSyncDetailLog.setSuccess(false);
						detailLogs.add(licenseSyncDetailLog);
					}
				}
				// The sync log is handed to LicenseLogUtil before the count update and the row
				// update, so that call is made even when a later step throws.
				LicenseLogUtil.addLicSyncLog(licenseSyncLog);
				if(!CollectionUtils.isEmpty(deleteUserLicMap)) {
					updateLicenseDetail(deleteUserLicMap);// 刷新许可明细的已分配数和剩余数
				}
				if(!CollectionUtils.isEmpty(disEnableIds)) {
					// The UPDATE sets fassigntime with the database function now() rather than an
					// application time.
					SqlBuilder update = new SqlBuilder().append("UPDATE T_LIC_USERLICENSEGROUP SET "
									+ "FSYNCSTATUS = '4',"
									+ "FSTATUS = '0', ")
							.append("fsynclogid = ").append(String.valueOf(licenseSyncLog.getPkId()))
							.append(",fassigntime = now() WHERE ");
					update.appendIn("FID",disEnableIds);
					DB.execute(DBRoute.base,update);
				}
				// Rows are reloaded after the update. They still exist because they were only
				// marked, and their user and group ids select the bitmap bits to clear.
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
							// Users without an index, or with index 0, have no bitmap bit and are
							// skipped.
							if (null == userIndex || userIndex.getIndex() == 0) {
								continue;
							}
							grouplicUserRelMap.computeIfAbsent(key, k -> new ArrayList<>()).add(userIndex.getIndex());
						}
					}
					LicenseUserRelEngine.removeLicUserGroup(grouplicUserRelMap);
				}
			} catch (Exception e) {
				// Any failure is logged together with the user ids and swallowed; callers are not
				// told.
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
		// Runs in TX.required: the rows are deleted, bitmap bits are cleared in high-availability
		// mode, assign logs are published and the counts in the license detail are corrected. Any
		// exception marks the transaction for rollback and is only logged.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		// 判断是否为高可用独立部署模式
		boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
		// The current user is recorded as the operator in every assign log.
		Long loginUserId = RequestContext.get().getCurrUserId();
		TXHandle tx = TX.required();
		try {
			// 获取需要删除的人员许可分组
			DynamicObject[] userLicGroups = BusinessDataServiceHelper.load("lic_userlicensegroup", "user,group",
					new QFilter("user", "in", userIds).toArray());
			// The early return still passes through finally, which closes the transaction.
			if(userLicGroups==null || userLicGroups.length<=0) {
				return;
			}
			// Grouping uses the rows loaded before the delete. After the delete, those loaded
			// objects still serve the bitmap, log and count steps.
			Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);// k->group id,v->user ids
			for (DynamicObject userLicGroup : userLicGroups) {
				groupUserMap.computeIfAbsent(userLicGroup.getLong("group_id"), k -> new HashSet<>())
						.add(userLicGroup.getLong("user_id"));
			}
			// 删除人员许可分组
			DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{new QFilter("user", "in", userIds)});
			if (highAvailabilityMode) {
				Map<Long, Integer> userBitMapIndexMap = new HashMap<>(userIds.size());// k->user id,v->bitmap index
				// Bitmap indexes are read from lic_userbitmapindex, whose id is the user id.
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
				// One assign log per deleted row, with the current time, the operator, the user
				// and the group.
				LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId,
						(Long) user.getPkValue(), ResManager.loadKDString("调用接口释放许可", "LicenseServiceImpl_137",
						"bos-mservice-license"), 0, 1,
						Long.parseLong(groupId), true);
				licenseAssignLogs.add(licenseAssignLog);
				// 获取删除的人员的许可分组存进deleteUserLicMap里
				Integer groupNum = deleteUserLicMap.get(Long.valueOf(groupId));
				deleteUserLicMap.put(Long.valueOf(groupId),groupNum != null ? groupNum + 1 : 1);
			}
			// addAssignLogs publishes the logs to the queue in slices; an empty list does nothing.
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
	 * Returns released seats to every license detail line whose group appears in the map.
	 * remaincount rises and assignedcount falls by the released number, kept within 0 and
	 * totalcount. Example: remain 3, total 5, assigned 2 and released 4 give remain min(7, 5) = 5
	 * and assigned max(-2, 0) = 0.
	 */
	private void updateLicenseDetail(Map<Long,Integer> deleteUserLicMap) {
		String selectFields = "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount";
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
		// Every loaded license is saved, whether or not it changed.
		SaveServiceHelper.save(licenses);
	}

	/**
	 * 添加用户到授权用户差异表
	 *
	 * @param userIDs 用户id集合
	 */
	public void addUsers2LicGroupDif(Set<Long> userIDs) {
		// A null set does nothing; an empty set still runs both queries and saves nothing. The
		// caller's set is copied before user 1 and the users already in the difference table are
		// removed.
		if (userIDs == null) {
			return;
		}
		logger.info("addUsers2LicGroupDif size -> " + userIDs.size() + ", userIDs -> " + userIDs);
		// A copy, so the caller's set is left as it was
		userIDs = new HashSet<>(userIDs);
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
				// A user with fuid 0 is left out of this map, so that user's new row gets a null
				// uid.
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
					// Users already in lic_usergroupdif are dropped, so this method adds no second
					// row for them.
					userIDs.remove(user.getPkValue());
				}
			}
		}
		// 添加用户到授权用户差异表里
		if (!userIDs.isEmpty()) {
			// New rows are created in one batch and saved with a single SaveServiceHelper call.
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
		// An unknown group number gives an empty list. Otherwise the first matching group's id is
		// used with the default legal person and licenseFrom 4.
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
		return addUserListByGroupId(groupId,userIds,Long.valueOf(ASSIGN_USER_ID));
	}

	public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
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
		// Assigns one group to the given users through UserLicGroupUtil and returns the input list
		// minus every user named in the returned errors.
		logger.info("groupId:" + groupId + ",userIds:" + userIds + ",orgId:" + legalPersonID + ",licenseFrom:" + licenseFrom);
		String groupIdStr = String.valueOf(groupId);
		Long groupIdL = null;
		try {
			// The group id is parsed before the users are looked at, so a non-numeric id gives an
			// empty list even for a non-empty user list.
			groupIdL = Long.parseLong(groupIdStr);
		}catch (Exception ignored){
			return Collections.EMPTY_LIST;
		}
		Set<Long> groupIdLs = new HashSet<>(1);
		groupIdLs.add(groupIdL);
		if (CollectionUtils.isEmpty(userIds)) {
			return new ArrayList<>(0);
		}
		// Users are handed over as a set, so a duplicate id is assigned once. The returned list is
		// built from a copy of the input list.
		Set<Long> userIdLs = new HashSet<>(userIds.size());
		for (Long userId : userIds) {
			userIdLs.add(userId);
		}
		List<LicenseError> licenseErrors = UserLicGroupUtil.addUserGroupsById(userIdLs, groupIdLs, legalPersonID, licenseFrom, true);
		// The caller's list stays as it is: refused users are removed from a copy.
		List<Long> availableUserIds = new ArrayList<>(userIds);
		if (!CollectionUtils.isEmpty(licenseErrors)) {
			for (LicenseError licenseError : licenseErrors) {
				availableUserIds.remove(licenseError.getId());
			}
		}
		return availableUserIds;
	}

	/**
	 * Adds newAssignedCount to assignedcount and subtracts it from remaincount on the detail line
	 * of the given group, then saves the license and stops at that line. If no license is found,
	 * nothing changes.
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
	 * In high-availability mode the remaining seats are the total minus the bitmap-allocated
	 * count, or 0 if the engine returns nothing. Otherwise they are the detail's remaincount,
	 * capped by the legal person's quota when legal-person assignment is on, minus the user-group
	 * rows whose syncstatus is not 1.
	 */
	private int getRemainCount(Long groupId, boolean isPubCloud, Long legalPerson){
		if (LicenseUtil.isHighAvailabilityMode()){// 高可用模式通过位图获取已分配数
			Map<Long, Integer> groupAssign = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(Collections.singletonList(groupId));
			if (CollectionUtils.isEmpty(groupAssign)) {
				return 0;
			}
			// When the engine map is non-empty, it must hold this group's id, since its value is
			// unboxed in the subtraction.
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
					// With legal-person assignment on, the pending rows are counted only for this
					// legal person.
					filter.and("org","=",legalPerson);
				}
				// 扣除同步状态不为1的人员许可分组记录
				DynamicObjectCollection userGroup = QueryServiceHelper.query("lic_userlicensegroup", "id", filter.toArray());
				if (userGroup != null && !userGroup.isEmpty()) {
					// Example: remaincount 10 and a quota of 8 with 5 used give min(10, 3) = 3,
					// and two rows not in status 1 leave 1. The subtraction is not floored, so the
					// result can be negative.
					return remain - userGroup.size();
				}
			}
		}
		return remain;
	}

    /**
     * Users are collected for every product instance code from three sources: rows with syncstatus
     * 2, disabled or forbidden users with syncstatus 1 or 2, and registered users in
     * lic_usergroupdif; blacklisted users are left out. An empty list is returned only when the
     * license load itself yields null.
     */
    @Override
    public List<CloudUserInfo> getCloudUserInfo() {
        // One sync log is passed through analysisDBUser and getUserInfoFromDB to collect the
        // details of users who have no name in the current language.
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        /*
         * 实例编码
         */
        Set<String> prodInstCodes = new HashSet<>(4);
        // A null filter loads every license. Only the instance codes are kept, and duplicates
        // collapse in the set.
        DynamicObject[] load = BusinessDataServiceHelper.load("lic_license", "prodinstcode", null);
        if (load == null) {
            return Collections.emptyList();
        }
        for (DynamicObject license : load) {
            prodInstCodes.add(license.getString("prodinstcode"));
        }
        /*
         * 用户id列表
         */
        Set<Long> userIds = new HashSet<>(1024);
        /*
         * 与云端用户数据不一致的用户uid列表
         */
        Set<Long> toRemoveUid = new HashSet<>(16);
        // 不管如何都需要获取需要上传的用户
        QFilter qFilter = new QFilter("syncstatus", "=", "2");
        DynamicObject[] needUpload =
                BusinessDataServiceHelper.load("lic_userlicensegroup", "user", new QFilter[] {qFilter});
        if (needUpload != null && needUpload.length > 0) {
            for (DynamicObject dynamicObject : needUpload) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                // Ids are parsed from the pk string so that the set holds Long values, whatever
                // type the pk has.
                if (user != null && notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        // 不管如何都需要获取禁用的用户
        QFilter userQ = new QFilter("user.enable", "=", "0").or(new QFilter("user.isforbidden", "=", "1"));
        // Persons that are disabled (enable 0) and users that are forbidden, with rows in
        // syncstatus 1 or 2, are collected so that their state reaches the cloud.
        DynamicObject[] disenableUser = BusinessDataServiceHelper.load(
                "lic_userlicensegroup", "user",
                new QFilter[] {userQ, new QFilter("syncstatus", "in", new String[] {"1", "2"})});
        if (disenableUser != null && disenableUser.length > 0) {
            for (DynamicObject dynamicObject : disenableUser) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if (user != null && notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }
        //==========获取云端已注册的用户
        DynamicObject[] objects = BusinessDataServiceHelper.load("lic_usergroupdif",
                "user,uid", null);
        if (objects != null && objects.length > 0) {
            for (DynamicObject dynamicObject : objects) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                // A difference row without a user means the local user is gone, so its non-zero
                // uid is sent as a deletion entry.
                if (user == null) {
                    long uid = dynamicObject.getLong("uid");
                    if (uid != 0) {
                        toRemoveUid.add(uid);
                    }
                } else if (notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }

        List<CloudUserInfo> cloudUsers = new ArrayList<>(1024);
        // Deletion entries carry is_delete 1, status 0 and every instance code with an empty group
        // string.
        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setUid(uid);
            List<Map<String, String>> instDetails = new ArrayList<>(2);
            for (String prodInstCode : prodInstCodes) {
                Map<String, String> detail = new HashMap<>(2);
                detail.put("prod_inst_code", prodInstCode);
                detail.put("prod_group", "");
                instDetails.add(detail);
            }
            cloudUserInfo.setInstDetail(instDetails);
            cloudUsers.add(cloudUserInfo);
        }
        String selectField = "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, "
                + "user.name, user.enable, user.fuid, user.gender, user.username";
        // All group rows of the collected users are loaded to build one group string per user.
        DynamicObject[] userGroup = BusinessDataServiceHelper.load("lic_userlicensegroup", selectField,
                new QFilter[] {new QFilter("user", "in", userIds)}
        );
        // ----------------------------主数据用户信息准备---------------------------- //
        // 用户id，用户导入的license方案信息
        Map<Long, Map<String, Object>> user2Group = new HashMap<>();
        for (DynamicObject dynamicObject : userGroup) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if (group == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            String groupStr = null;
            // A user with several groups gets the group numbers joined by semicolons; rows A then
            // B for one user give "A;B".
            if (user2Group.containsKey(user.getPkValue())) {
                map = user2Group.get(user.getPkValue());
                groupStr = map.get("group").toString() + ";";
            }
            if (groupStr == null) {
                groupStr = group.getString("number");
                userIds.remove(user.getPkValue());
            } else {
                groupStr = groupStr + group.getString("number");
            }
            map.put("group", groupStr);
            // analysisDBUser adds the map to user2Group only when the user has a name in the
            // current language. Otherwise it logs the problem, and the user is still removed from
            // userIds, so no entry is built for that user.
            analysisDBUser(user2Group, user, map, licenseSyncLog);
            // Removal is repeated with a parsed Long so that userIds ends up holding only users
            // with no group rows.
            userIds.remove(Long.parseLong(user.getPkValue().toString()));
        }
        // ----------------------------主数据用户信息准备完成---------------------------- //
        addCloudUserInfos(cloudUsers, user2Group, prodInstCodes);
        // Users with groups went through addCloudUserInfos, which also attaches their product
        // group. The remaining group-less users are built here with an empty group string.
        if (!userIds.isEmpty()) {
            Map<Long, Map<String, Object>> userInfo = getUserInfoFromDB(userIds, new HashMap<>(userIds.size()),
                    licenseSyncLog);
            cloudUsers.addAll(getCloudUser(userInfo, null, prodInstCodes));
        }
        return cloudUsers;
    }

    /**
     * Only the given instance is covered. Users with syncstatus other than 1 are uploaded when
     * enabled; when disabled they are deleted by fuid, where a blank fuid or "0" is skipped and a
     * non-numeric fuid makes Long.parseLong throw. Blacklisted users are left out.
     */
    @Override
    public List<CloudUserInfo> getCloudUserInfo(String prodInstCode) {
        Set<Long> toRemoveUid = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
        // 获取未同步的用户，禁用的用户按uid删除
        QFilter qFilter = new QFilter("syncstatus", "<>", "1");
        DynamicObject[] needUpload =
                BusinessDataServiceHelper.load("lic_userlicensegroup", "user", new QFilter[] {qFilter});
        if (needUpload != null && needUpload.length > 0) {
            for (DynamicObject dynamicObject : needUpload) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if (user != null && notInBlackList(user.getPkValue().toString())) {
                    if (user.getBoolean("enable")) {
                        userIds.add(Long.parseLong(user.getPkValue() + ""));
                    } else {
                        String uid = user.getString("fuid");
                        if (StringUtils.isNotBlank(uid) && !"0".equals(uid)) {
                            toRemoveUid.add(Long.parseLong(uid));
                        }
                    }
                }
            }
        }
        List<CloudUserInfo> cloudUsers = new ArrayList<>(16);
        //==========获取云端已注册的用户
        DynamicObject[] objects = BusinessDataServiceHelper.load("lic_usergroupdif",
                "user,uid", null);

        for (DynamicObject dynamicObject : objects) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            // A disabled user with a stored uid is deleted by that uid. Every other user with a
            // record goes to userIds unless blacklisted, including disabled users whose uid is 0.
            if (!user.getBoolean("enable") && dynamicObject.getLong("uid") != 0) {
                toRemoveUid.add(dynamicObject.getLong("uid"));
            } else {
                if (notInBlackList(user.getPkValue().toString())) {
                    userIds.add(Long.parseLong(user.getPkValue().toString()));
                }
            }
        }
        // Local users still holding the uids to delete are loaded so that their deletion entries
        // can carry name, phone and other details.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user",
                "number,fuid,phone,birthday,email,name,gender,username,usertype",
                new QFilter[] {new QFilter("fuid", "in", toRemoveUid)});
        List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
        for (DynamicObject user : dynamicObjects) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setPhone(user.getString("phone"));
            String mid = user.getString("number");
            // A number of 0 falls back to the phone. The mid is then kept only when it is
            // non-blank and not the text null; otherwise it stays empty.
            if ("0".equals(mid)) {
                mid = user.getString("phone");
            }
            cloudUserInfo.setMid("");
            if (mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                cloudUserInfo.setMid(mid);
            }
            // ^-------------------------------------------生日-------------------------------------------^

            cloudUserInfo.setBirthday("");
            try {
                Date birthday = user.getDate("birthday");
                if (birthday != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    cloudUserInfo.setBirthday(sdf.format(birthday));
                }
            } catch (Exception e) {
                logger.error("LicenseServiceImpl.getCloudUserInfo : e = "+ e);
            }

            cloudUserInfo.setEmail("");
            // email
            if (StringUtils.isNotBlank(user.getString("email"))) {
                cloudUserInfo.setEmail(user.getString("email"));
            }

            // The ERP account is the username, else the phone, else the email.
            String username = user.getString("username");
            if (StringUtils.isBlank(username)) {
                username = user.getString("phone");
                if (StringUtils.isBlank(username)) {
                    username = user.getString("email");
                }
            }
            cloudUserInfo.setErp_account(username);

            cloudUserInfo.setName("");

            // A user with no name in the current language gets only a log entry. Its uid stays in
            // toRemoveUid and goes out below as a bare deletion.
            String name = user.getLocaleString("name").getLocaleValue();
            if (name == null) {
                String strInfo = String.format(ResManager.loadKDString(
                        "编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息",
                        "LicenseServiceImpl_54", "bos-mservice-license"), user.getString("number"), RequestContext.get().getLang());
                logger.info("LicenseServiceImpl.getCloudUserInfo:" + strInfo);
                LicenseServiceHelper.addLog(UPLOAD_REG_USER, strInfo);
                LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
                licenseSyncDetailLog.setLogType("1");
                licenseSyncDetailLog.setOperation(UPLOAD_REG_USER);
                licenseSyncDetailLog.setDescription(strInfo);
                licenseSyncDetailLog.setSuccess(false);
                logs.add(licenseSyncDetailLog);
            } else {
                if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                    cloudUserInfo.setName(name);
                }

                String fuid = user.getString("fuid");
                if (fuid != null && fuid.trim().length() > 0) {
                    try {
                        long uidNum = Long.parseLong(fuid);
                        cloudUserInfo.setUid(uidNum);
                    } catch (NumberFormatException e) {
                        cloudUserInfo.setUid(0l);
                    }
                }
                String pgender = user.getString("gender");
                int gender = 0;
                // Stored gender 2 maps to 1; 1 and any other value map to 0.
                if ("1".equalsIgnoreCase(pgender)) {
                    gender = 0;
                } else if ("2".equalsIgnoreCase(pgender)) {
                    gender = 1;
                }

                cloudUserInfo.setGender(gender);
                // Entries built in this loop are deletions: is_delete 1 and status 0.
                cloudUserInfo.setIs_delete(1);
                cloudUserInfo.setStatus(0);
                cloudUserInfo.setDepartment("");
                cloudUserInfo.setIdno("");
                int removeNetWork = getRemoveNetWork(user.getString("usertype"));
                cloudUserInfo.setIs_remove_network(removeNetWork);
                cloudUsers.add(cloudUserInfo);
                // The uid of a user sent with details leaves toRemoveUid, so it is not sent again
                // as a bare deletion. Without a fuid, the phone is tried as the uid.
                if (StringUtils.isNotBlank(user.getString("fuid"))) {
                    toRemoveUid.remove(Long.parseLong(user.getString("fuid")));
                } else if (StringUtils.isNotBlank(user.getString("phone"))) {
                    try {
                        toRemoveUid.remove(Long.parseLong(user.getString("phone")));
                    } catch (NumberFormatException e) {
                        logger.error("toRemoveUid.remove: number = " + user.getString("number"));
                    }
                }
            }
        }

        // The sync log is published here with the name-missing entries collected so far.
        addLicSyncLog(licenseSyncLog);

        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            // Bare deletions carry the uid in mid.
            cloudUserInfo.setMid(uid + "");
            cloudUsers.add(cloudUserInfo);
        }
        // ----------------------------主数据用户信息准备---------------------------- //
        // 获取当前产品实例下的group列表
        Set<Long> curLicGroup = getCurLicGroup(prodInstCode);
        // Only groups belonging to this instance count. A user whose groups all belong to other
        // instances therefore stays in userIds and is sent with an empty group string.
        String selectField = "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, "
                + "user.name, user.enable, user.fuid, user.gender, user.username";
        DynamicObject[] userGroup = BusinessDataServiceHelper.load("lic_userlicensegroup", selectField,
                new QFilter[] {new QFilter("user", "in", userIds)}
        );
        Map<Long, Map<String, Object>> user2Group = new HashMap<>();
        for (DynamicObject dynamicObject : userGroup) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if (group == null || !curLicGroup.contains(group.getLong("id"))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            String groupStr = null;
            if (user2Group.containsKey(user.getPkValue())) {
                map = user2Group.get(user.getPkValue());
                groupStr = map.get("group").toString() + ";";
            }
            if (groupStr == null) {
                groupStr = group.getString("number");
                userIds.remove(user.getPkValue());
            } else {
                groupStr = groupStr + group.getString("number");
            }
            map.put("group", groupStr);
            analysisDBUser(user2Group, user, map, licenseSyncLog);
            userIds.remove(Long.parseLong(user.getPkValue().toString()));
        }
        // ----------------------------主数据用户信息准备完成---------------------------- //
        addCloudUserInfos(cloudUsers, user2Group, Collections.singleton(prodInstCode));
        if (!userIds.isEmpty()) {
            Map<Long, Map<String, Object>> userInfo = getUserInfoFromDB(userIds, new HashMap<>(userIds.size()),
                    licenseSyncLog);
            cloudUsers.addAll(getCloudUser(userInfo, null, Collections.singleton(prodInstCode)));
        }
        return cloudUsers;
    }

    /**
     * 获取当前产品实例下的group列表
     *
     * @param prodInstCode 实例码
     * @return 此实例下的group数据
     */
    private Set<Long> getCurLicGroup(final String prodInstCode) {
        // Returns the group ids of the license detail lines whose license has the given instance
        // code, read with a bound parameter. An unknown code gives an empty set.
        String sql = "select ld.fgroupid groupid FROM t_lic_licensedetail ld INNER JOIN t_lic_license l ON l.fid = ld.fid WHERE l.fprodinstcode = ?";

        return DB.query(DBRoute.base, sql, new Object[] {prodInstCode}, resultSet -> {
            Set<Long> groupSet = new HashSet<>(16);
            while (resultSet.next()) {
                groupSet.add(resultSet.getLong("groupid"));
            }
            return groupSet;
        });
    }

    private boolean notInBlackList(final String userId) {
        if (blackList.contains(userId)) {
            return false;
        }
        return true;
    }

    /**
     * 构建用户信息，其中 userLicGroup 为 用户id -> Map<groupNum, ProductGroup>
     */
    private static List<CloudUserInfo> getCloudUser(final Map<Long, Map<String, Object>> user2Group,
                                                    final Map<String, Map<String, ProductGroup>> userLicGroup,
                                                    Set<String> prodInstCodes) {
        // Builds one CloudUserInfo per map entry. An entry whose phone, number, email, username,
        // name, isdisenable, isforbidden or gender is missing or null is dropped, together with
        // the part already built.
        List<CloudUserInfo> cloudUsers = new ArrayList<>(user2Group.size());

        // Maps each group number to the instance code of a license that contains it. When a group
        // appears in several licenses, the last row read wins.
        String sql = "select tll.fprodinstcode instcode, tlg.fnumber groupNum"
                + " from t_lic_license tll"
                + " inner join t_lic_licensedetail tlld on tll.fid = tlld.fid"
                + " inner join t_lic_group tlg on tlld.fgroupid = tlg.fid ";
        Map<String, String> groupInst = DB.query(DBRoute.base, sql, resultSet -> {
            Map<String, String> groupInstMap = new HashMap<>(32);
            while (resultSet.next()) {
                groupInstMap.put(resultSet.getString("groupNum"), resultSet.getString("instcode"));
            }
            return groupInstMap;
        });

        for (Map.Entry<Long, Map<String, Object>> entry : user2Group.entrySet()) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();

            Map<String, Object> map = entry.getValue();
            if (!map.containsKey("phone") || map.get("phone") == null) {
                continue;
            }
            cloudUserInfo.setPhone(map.get("phone").toString());
            if (!map.containsKey("number") || map.get("number") == null) {
                continue;
            }
            String mid = map.get("number").toString();
            cloudUserInfo.setMid("");
            // A mid of 0, or the text null, leaves mid empty.
            if (!"0".equals(mid) && mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                cloudUserInfo.setMid(mid);
            }

            // ^-------------------------------------------生日-------------------------------------------^

            Object birthday = map.get("birthday");
            cloudUserInfo.setBirthday("");
            if (birthday != null) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    cloudUserInfo.setBirthday(sdf.format((Date) birthday));
                } catch (Exception e) {
                    logger.error("birthday:" + birthday);
                }
            }

            cloudUserInfo.setEmail("");
            if (!map.containsKey("email") || map.get("email") == null) {
                continue;
            }
            // email
            String email = map.get("email").toString();
            if (email != null && email.trim().length() > 0 && !"null".equals(email)) {
                cloudUserInfo.setEmail(email);
            }

            if (!map.containsKey("username") || map.get("username") == null) {
                continue;
            }
            String username = map.get("username").toString();
            if (StringUtils.isBlank(username)) {
                username = map.get("phone").toString();
                if (StringUtils.isBlank(username)) {
                    username = map.get("email").toString();
                }
            }
            cloudUserInfo.setErp_account(username);

            cloudUserInfo.setName("");
            if (!map.containsKey("name") || map.get("name") == null) {
                continue;
            }
            String name = map.get("name").toString();
            if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                cloudUserInfo.setName(name);
            }
            if (!map.containsKey("isdisenable") || map.get("isdisenable") == null) {
                continue;
            }
            if (!map.containsKey("isforbidden") || map.get("isforbidden") == null) {
                continue;
            }
            // isforbidden holds the inverse of the user's enable flag, and isdisenable holds the
            // user's isforbidden flag (see analysisDBUser). A forbidden entry is sent with status
            // 0 and is_delete 1, an enabled one with status 1 and is_delete 0.
            boolean forBidden = Boolean.parseBoolean(map.get("isforbidden").toString());
            boolean disenable = Boolean.parseBoolean(map.get("isdisenable").toString());
            cloudUserInfo.setStatus(forBidden ? 0 : 1);
            cloudUserInfo.setIs_delete(forBidden ? 1 : 0);
            cloudUserInfo.setProd_group("");
            if (!map.containsKey("group") && map.get("group") == null) {
                continue;
            }
            String groupStr = map.get("group").toString();
            // Group strings are sent only when both flags are false.
            if (groupStr != null && groupStr.trim().length() > 0 && !"null".equals(groupStr) && !forBidden
                    && !disenable) {
                cloudUserInfo.setProd_group(groupStr);
            }
            cloudUserInfo.setMpGroups(null);
            Map<String, ProductGroup> mpGroups =
                    userLicGroup == null ? null : userLicGroup.get(entry.getKey().toString());
            if (mpGroups != null && !forBidden && !disenable) {
                cloudUserInfo.setMpGroups(mpGroups);
            }

            List<Map<String, String>> instDetails = new ArrayList<>(2);
            Map<String, String> instCodeGroupStr = new HashMap<>(4);
            if (groupStr != null && groupStr.trim().length() > 0 && !"null".equals(groupStr) && !forBidden
                    && !disenable) {
                // The group string is split per instance. Example: "A;B", with A in instance I1
                // and B in no license, gives I1 → "A", and every other requested instance gets an
                // empty string.
                String[] groupArray = groupStr.split(";");
                for (String groupNum : groupArray) {
                    String instCode = groupInst.get(groupNum);
                    if (instCode != null) {
                        String instGroupStr = instCodeGroupStr.get(instCode);
                        if (instGroupStr == null) {
                            instGroupStr = groupNum;
                        } else {
                            instGroupStr = instGroupStr + ";" + groupNum;
                        }
                        instCodeGroupStr.put(instCode, instGroupStr);
                    }
                }
            }

            // Every requested instance code appears in inst_detail, so the receiver sees each
            // instance even when the user has no group there.
            for (String instCode : prodInstCodes) {
                Map<String, String> detail = new HashMap<>(2);
                detail.put("prod_inst_code", instCode);
                String instGroupStr = instCodeGroupStr.get(instCode);
                if (instGroupStr == null) {
                    instGroupStr = "";
                }
                detail.put("prod_group", instGroupStr);
                instDetails.add(detail);
            }
            cloudUserInfo.setInstDetail(instDetails);

            if (!map.containsKey("fuid") && map.get("fuid") != null) {
                continue;
            }
            String fuid = map.get("fuid").toString();
            // A non-numeric fuid becomes uid 0. fuid comes from analysisDBUser as a Long, so its
            // string form is normally numeric.
            try {
                if (fuid != null && fuid.trim().length() > 0) {
                    long uidNum = Long.parseLong(fuid);
                    cloudUserInfo.setUid(uidNum);
                }
            } catch (NumberFormatException e) {
                cloudUserInfo.setUid(0l);
            }

            if (!map.containsKey("gender") || map.get("gender") == null) {
                continue;
            }
            String pgender = map.get("gender").toString();
            int gender = 0;
            if ("1".equalsIgnoreCase(pgender)) {
                gender = 0;
            } else if ("2".equalsIgnoreCase(pgender)) {
                gender = 1;
            }

            cloudUserInfo.setGender(gender);

            cloudUserInfo.setDepartment("");
            cloudUserInfo.setIdno("");
            int removeNetWork = getRemoveNetWork(map.get("usertype"));
            cloudUserInfo.setIs_remove_network(removeNetWork);
            cloudUsers.add(cloudUserInfo);
        }

        return cloudUsers;
    }

    /**
     * Returns 0 when the comma-separated usertype list contains 1, and 1 otherwise, including for
     * a blank value. Example: "2,1" gives 0 and "3" gives 1.
     */
    private static int getRemoveNetWork(Object userType) {
        if (StringUtils.isBlank(userType)) {
            return 1;
        }
        String[] types = userType.toString().split(",");
        for (String type : types) {
            if ("1".equals(type)) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public Map<String, Object> syncUserGroup() {
        // The test flag passed on is the high-availability mode.
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    @Override
    public Map<String, Object> syncUserGroup(boolean isTest) {
        // A fresh UpdateLicGroupUser does all the work on each call.
        UpdateLicGroupUser updateToCloud = new UpdateLicGroupUser();
        return updateToCloud.synUserToCloud(isTest);
    }

    @Override
    public Map<String, Object> syncUserGroup(Set<Long> userIds) {
        return syncUserGroup(LicenseUtil.isHighAvailabilityMode());
    }

    /**
     * Wraps each user's whole group string (for example "A;B") as one ProductGroup marked valid,
     * keyed by the string itself, then builds the entries through getCloudUser. With no users the
     * map stays null and no product groups are attached.
     */
    private void addCloudUserInfos(List<CloudUserInfo> cloudUserInfos, Map<Long, Map<String, Object>> user2Group, Set<String> prodInstCodes) {
        Map<String, Map<String, ProductGroup>> userLicGroup = null;
        for (Map.Entry<Long, Map<String, Object>> entry : user2Group.entrySet()) {
            Map<String, Object> value = entry.getValue();
            String userId = entry.getKey().toString();
            String groupStr = value.get("group").toString();
            ProductGroup productGroup = new ProductGroup(groupStr);
            //标记为有效
            productGroup.setValid(true);
            Map<String, ProductGroup> productGroupMap = new HashMap<>(1);
            productGroupMap.put(groupStr, productGroup);
            if (userLicGroup == null) {
                userLicGroup = new HashMap<>(1);
            }
            // 用户id key
            userLicGroup.put(userId, productGroupMap);
        }
        cloudUserInfos.addAll(getCloudUser(user2Group, userLicGroup, prodInstCodes));
    }

    /**
     * 从数据库获取用户信息
     *
     * @param userIds        用户id
     * @param erpAccUserMap  ERP账户
     * @param licenseSyncLog 同步日志
     * @return 用户id与用户信息的映射
     */
    private Map<Long, Map<String, Object>> getUserInfoFromDB(Set<Long> userIds, Map<String, DynamicObject> erpAccUserMap, LicenseSyncLog licenseSyncLog) {
        // Users appear in the result only if they have a name in the current language.
        // erpAccUserMap is filled for every loaded user, keyed by username, else phone, else
        // email, and a later user with the same key replaces an earlier one.
        DynamicObject[] users = BusinessDataServiceHelper.load(
                "bos_user",
                "phone,number,birthday,email,name,enable,fuid,gender,username,usertype,isregisted,isforbidden",
                new QFilter[]{new QFilter("id", "in", userIds)});

        Map<Long, Map<String, Object>> userInfo = new HashMap<>(userIds.size());
        String account;
        for (DynamicObject user : users) {
            Map<String, Object> map = new HashMap<>(16);
            // 分组默认为空
            map.put("group", "");
            analysisDBUser(userInfo, user, map, licenseSyncLog);
            String email = user.getString("email");
            String phone = user.getString("phone");
            //优先使用username，否则使用手机号或邮箱
            account = user.getString("username");
            if (StringUtils.isEmpty(account)) {
                account = StringUtils.isNotEmpty(phone) ? phone : email;
            }
            erpAccUserMap.put(account, user);
        }
        return userInfo;
    }

    /**
     * 解析用户信息
     *
     * @param userInfo       用户
     * @param user           用户数据
     * @param map            用户信息
     * @param licenseSyncLog 同步日志
     */
    private void analysisDBUser(Map<Long, Map<String, Object>> userInfo, DynamicObject user, Map<String, Object> map, LicenseSyncLog licenseSyncLog) {

        // The map is added to userInfo only at the end, so the early return for a missing name
        // leaves the user out, while the values already put stay in the caller's map.
        map.put("phone", user.getString("phone"));
        map.put("number", user.getString("number"));
        map.put("birthday", user.getDate("birthday"));
        map.put("email", user.getString("email"));
        LocaleString localeString = user.getLocaleString("name");
        String name = localeString.getLocaleValue();
        if (name == null) {
            String strInfo = String.format(
                    ResManager.loadKDString(
                            "编码为%1$s的用户在当前语言(%2$s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54", "bos-mservice-license"),
                    user.getString("number"), RequestContext.get().getLang());
            logger.info("LicenseServiceImpl.getCloudUserInfo:" + strInfo);
            LicenseServiceHelper.addLog(UPLOAD_REG_USER, strInfo);
            LicenseSyncDetailLog licenseSyncDetailLog = new LicenseSyncDetailLog();
            licenseSyncDetailLog.setLogType("1");
            licenseSyncDetailLog.setOperation(UPLOAD_REG_USER);
            licenseSyncDetailLog.setDescription(strInfo);
            licenseSyncDetailLog.setSuccess(false);
            List<LicenseSyncDetailLog> logs = licenseSyncLog.getLogs();
            logs.add(licenseSyncDetailLog);
            return;
        }
        map.put("name", name);
        //bos_user 表 enable 为启用 对应接口定义为停用状态 故取反
        map.put("isforbidden", !user.getBoolean("enable"));
        // isdisenable carries the user's isforbidden flag; getCloudUser drops group strings when
        // either flag is true.
        map.put("isdisenable", user.getBoolean("isforbidden"));
        // fuid is stored as a Long, and getCloudUser parses its string form back.
        map.put("fuid", user.getLong("fuid"));
        map.put("gender", user.getString("gender"));
        map.put("username", user.getString("username"));
        map.put("usertype", user.getString("usertype"));
        userInfo.put(Long.parseLong(user.getPkValue().toString()), map);
    }

    /**
     * 获得激活验证码
     * 返回参数
     * success 成功：true
     * vCodeTime 重新发送间隔时间，毫秒为单位
     * msg 提示信息
     * error 错误信息
     * errorCode 错误码
     *
     * @param phone 手机号
     * @return 结果
     */
    @Override
    public Map<String, Object> getActiveCode(String phone) {
        Map<String, Object> result = new HashMap<>();
        if ("administrator".equals(phone)) {
            result.put("success", false);
            result.put("msg", ResManager.loadKDString("administrator不能激活", "LicenseServiceImpl_70", "bos-mservice-license"));
            return result;
        }
        // Sends a signed GET to the cloud URL. Except on the administrator and not-found returns,
        // success and vCodeTime are set, even after an exception, which leaves the 60-second
        // default.
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode";

        boolean success = false;
        // Default resend interval in seconds, replaced by resend_in from the response. vCodeTime
        // is in milliseconds, so 60 becomes 60000.
        int reSendTime = 60;
        try {
            long timestamp = System.currentTimeMillis();
            DynamicObject[] users =
                    BusinessDataServiceHelper.load("bos_user", "fuid", new QFilter[]{
                            new QFilter("phone", "=", phone), new QFilter("number", "!=", "administrator")});
            if (users == null || users.length == 0) {
                result.put("success", success);
                result.put("msg", String.format(ResManager.loadKDString("未找到手机号为%1$s的用户", "LicenseServiceImpl_71", "bos-mservice-license"), phone));
                return result;
            }
            // Only the first user with this phone is used.
            String uid = users[0].getString("fuid");
            String prodInstId = getProductInfo().get("prodInstCode");
            String signSource = NextCloud.CLIENT_ID
                    + NextCloud.CLIENT_SECRET
                    + uid
                    + prodInstId
                    + phone
                    + timestamp;

            // The same values in the same order go into the digest and the query, the timestamp
            // included; the secret only enters the digest.
            String signature = TransferUtil.sha1(signSource);
            url += "?client_id=" + NextCloud.CLIENT_ID
                    + "&uid=" + URLEncoder.encode(uid, "utf-8")
                    + "&prod_inst_code=" + URLEncoder.encode(prodInstId, "utf-8")
                    + "&timestamp=" + timestamp
                    + "&phone=" + URLEncoder.encode(phone, "utf-8")
                    + "&signiture=" + signature;
            String returnValue = HttpClientUtils.get(url);
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> response = JSONObject.parseObject(returnValue, Map.class);
                // A response without errcode leaves success false with no error fields. A non-zero
                // errcode adds the description and the code.
                if (response.get("errcode") != null) {
                    if ("0".equals(String.valueOf(response.get("errcode")))) {
                        success = true;
                        if (response.get("resend_in") != null) {
                            reSendTime = Integer.parseInt(String.valueOf(response.get("resend_in")));
                        }
                    } else {
                        result.put("error", response.get("description"));
                        result.put("errorCode", response.get("errcode"));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("LicenseServiceImpl.getActiveCode : e = " + e);
        }
        result.put("success", success);
        result.put("vCodeTime", reSendTime * 1000);
        return result;
    }


    /**
     * Uses the same signing scheme as getActiveCode, with vcode placed before the timestamp in
     * both the digest input and the query. On errcode 0 the local user is marked isactived and
     * saved; every other outcome, including an exception, returns false.
     */
    @Override
    public boolean verifyCloudCode(String phone, String vcode) {
        if ("administrator".equals(phone)) {
            return false;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode/verifying";
        try {
            //获取时间戳
            long timestamp = System.currentTimeMillis();
            DynamicObject[] users =
                    BusinessDataServiceHelper.load(
                            "bos_user",
                            "fuid,isactived", new QFilter[]{new QFilter(
                                    "phone", "=", phone),
                                    new QFilter("number", "!=", "administrator")});
            if (users == null || users.length == 0) {
                return false;
            }

            String uid = users[0].getString("fuid");
            String prodInstId = getProductInfo().get("prodInstCode");
            String signSource = NextCloud.CLIENT_ID
                    + NextCloud.CLIENT_SECRET
                    + uid
                    + prodInstId
                    + phone
                    + vcode
                    + timestamp;

            String signature = TransferUtil.sha1(signSource);
            url += "?client_id=" + NextCloud.CLIENT_ID
                    + "&uid=" + URLEncoder.encode(uid, "utf-8")
                    + "&prod_inst_code=" + URLEncoder.encode(prodInstId, "utf-8")
                    + "&vcode=" + URLEncoder.encode(vcode, "utf-8")
                    + "&timestamp=" + timestamp
                    + "&phone=" + URLEncoder.encode(phone, "utf-8")
                    + "&signiture=" + signature;
            String returnValue = HttpClientUtils.get(url);

            logger.info("verifyCloudCode : url={},returnValue={}", url, returnValue);
            if (returnValue != null && returnValue.length() > 0) {
                Map<?, ?> response = JSONObject.parseObject(returnValue, Map.class);
                if (response.get("errcode") != null) {
                    if ("0".equals(String.valueOf(response.get("errcode")))) {
                        users[0].set("isactived", true);
                        SaveServiceHelper.save(
                                users[0].getDataEntityType(), users);
                        return true;
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("verifyCode error == ", e);
        }
        return false;
    }

    /**
     * Looks only at the first Standard license the cache returns. expire is true when there is
     * none or its date has passed. When the date lies ahead but the day 30 days before it has
     * already passed, a short-time warning is added.
     */
    @Override
    public Map<String, Object> validateLicDate() {
        Map<String, Object> result = new HashMap<>();
        //读取基础版是否过期
        boolean isExP = true;
        Map<Object, DynamicObject> loadFromCache =
                BusinessDataServiceHelper.loadFromCache(
                        "lic_license", "expdate",
                        new QFilter[]{new QFilter("industry", "=", "Standard")});
        Iterator<Map.Entry<Object, DynamicObject>> iterator = loadFromCache.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            DynamicObject dynamicObject = entry.getValue();
            // expdate must be set on the license row, since after is called on it.
            Date date = dynamicObject.getDate("expdate");
            if (date.after(new Date())) {
                isExP = false;
                result.put("expire", isExP);
                //判断是否小于30天
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // Example: an expiry 20 days ahead gives a point 10 days in the past, so the
                    // warning is added; an expiry 40 days ahead gives a point 10 days ahead and no
                    // warning.
                    String dayAfter = getSpecifiedDayBefore(sdf.format(date));
                    date = sdf.parse(dayAfter);
                    if (date.before(new Date())) {
                        result.put("msg", ResManager.loadKDString(
                                "许可剩余时间已不足30天", "LicenseServiceImpl_73", "bos-mservice-license"));
                    }
                } catch (ParseException e) {
                    logger.error("LicenseServiceImpl.validateLicDate : e = " + e);
                    isExP = false;
                    result.put("expire", isExP);
                    result.put("msg", ResManager.loadKDString(
                            "系统异常", "LicenseServiceImpl_60", "bos-mservice-license"));
                }
            } else {
                isExP = true;
                result.put("expire", isExP);
            }
        } else {
            result.put("expire", isExP);
        }


        return result;
    }

    /**
     * Returns the date 30 days before the given day, as yyyy-MM-dd. A day that cannot be parsed is
     * logged, and today's date is used instead. Calendar's lenient handling carries a negative day
     * into earlier months, so the 10th of a month that follows a 29-day month becomes the 9th of
     * that shorter month.
     */
    public static String getSpecifiedDayBefore(String specifiedDay) {
        //SimpleDateFormat简单类 用来对日期进行解析和格式化． 输入 所要处理的模式 进行处理．
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        try {
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);
        } catch (ParseException e) {
            logger.error("LicenseServiceImpl.getSpecifiedDayBefore : e = " + e);
        }
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        //当前日期的日期-30 就变为30天前的日期
        c.set(Calendar.DATE, day - 30);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * 获取上传注册用户进度
     */
    @Override
    public String getUploadRegUserProgress() {
        return LicenseCache.getUploadRegUserProgress();
    }

    /**
     * 同步进度更新
     *
     * @param inSync            是否正在同步
     * @param hasSyncNum        已同步数量
     * @param syncTotal         总共数量
     * @param isUpdateSuccess   是否更新成功
     * @param isDownloadSuccess 是否下载成功
     * @param inUpdate          是否正在更新
     * @param inDownload        是否正在下载
     */
    @Override
    public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess, boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {
        // Keeps downloadMsg and updateMsg from the stored progress, replaces every other field
        // with the arguments, then writes the JSON back to LicenseCache.
        SyncLicenseProgressInfo oldInfo = LicenseServiceHelper.getUploadRegUserProgress();
        String downloadMsg = oldInfo.getDownloadMsg();
        String updateMsg = oldInfo.getUpdateMsg();
        SyncLicenseProgressInfo info = new SyncLicenseProgressInfo(inSync, hasSyncNum, syncTotal, isUpdateSuccess, isDownloadSuccess, inUpdate, inDownload, downloadMsg, updateMsg);
        String uploadRegUserProgress = SerializationUtils.toJsonString(info);
        LicenseCache.updateUploadRegUserProgress(uploadRegUserProgress);
    }

    /**
     * 设置上传注册用户信息
     *
     * @param downloadMsg 交互提示记录
     * @param updateMsg   更新提示记录
     */
    @Override
    public void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        LicenseServiceUtil.setUploadRegUserMsg(downloadMsg, updateMsg);
    }

    @Override
    public void reLoadLicenseCache() {
        // Drops the cached user-to-group sets of every user, whereas clearUserLicGroup clears just
        // one user's key.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
    }

    /**
     * 根据所属应用和实体进行用户对团队的添加
     *
     * @param userIds         添加团队的用户
     * @param bizAppAndObjMap 所属应用和实体参数
     * @Return {@link java.util.Map<java.lang.String, java.lang.Object>} 返回信息
     */
    @Override
    public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> bizAppAndObjMap) {
        // Assignment runs on a thread pool, and only when the enablepermtolic system parameter is
        // true. The returned map reports success in every case, including when the parameter
        // lookup fails and nothing is scheduled.
        Map<String, Object> result = new HashMap<>(1);
        try {
            if (isEnablePermTolicense()) {
                AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, bizAppAndObjMap);
                ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", thread);
            }
        } catch (Exception e) {
            logger.error("Get isEnablePermToLicense error.Default enable", e);
        }
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * 根据所属应用和实体进行用户对团队的添加
     *
     * @param userId          添加团队的用户
     * @param bizAppAndObjMap 所属应用和实体参数
     * @Return {@link java.util.Map<java.lang.String, java.lang.Object>} 返回信息
     */
    @Override
    public Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjMap) {
        return addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjMap);
    }

    /**
     * 移除用户所属的分组
     *
     * @param userId  用户id
     * @param groupId 分组id
     * @return 结果
     */
    @Override
    public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
        // An empty group set counts as success without touching data. Otherwise a null legal
        // person is passed to the delete.
        if (CollectionUtils.isEmpty(groupId)) {
            return true;
        }
        logger.info("用户id:" + userId + "移除分组:" + groupId);
        Set<Long> userIds = new HashSet<>(1);
        userIds.add(userId);
        // True only when the delete returns no error.
        return CollectionUtils.isEmpty(UserLicGroupUtil.deleteUserGroupByGroupId(userIds, groupId, null));
    }

    /**
     * 移除用户所属的分组
     *
     * @param userId   用户id
     * @param groupNum 用户团队编码
     * @return 结果
     */
    @Override
    public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
        // Numbers with no matching group are ignored as long as one number matches; none matching
        // gives false.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("lic_group", "id", new QFilter[]{new QFilter("number", "in", groupNum)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        Set<Long> groupIds = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject != null) {
                Object pkValue = dynamicObject.getPkValue();
                if (pkValue != null) {
                    groupIds.add(Long.parseLong(pkValue.toString()));
                }
            }
        }
        return removeUserLicGroupById(userId, groupIds);
    }

    /**
     * 通过用户id清空用户的所有团队
     *
     * @param userId 用户id
     * @return 是否成功
     */
    @Override
    public boolean clearUserLicGroup(Long userId) {
        // The user's cache key is cleared first. deleteUserLic then removes the user's group rows
        // through the full release path, and the delete below covers rows not in syncstatus 2. An
        // exception rolls back and returns false.
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter syncStatus = new QFilter("syncstatus", "!=", "2");
        // try-with-resources closes the handle; the catch marks it for rollback before it is
        // closed.
        try (TXHandle h = TX.required()) {
            try {
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + "");
                Set<Long> userIDs = new HashSet<>();
                userIDs.add(userId);
                deleteUserLic(userIDs);
                //同步状态为2的记录不删除
                DeleteServiceHelper.delete("lic_userlicensegroup", new QFilter[]{userFilter, syncStatus});
            } catch (Exception e) {
                h.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * 从云端删除和数据库删除用户的团队关联关系
     *
     * @param userID          用户id
     * @param deleteSyncGroup 是否要将本地和云端的关系全部删除
     */
    public void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup) {
        // A null flag counts as true; false does nothing.
        if (deleteSyncGroup == null || deleteSyncGroup) {
            deletePubCloudUserLic(userID);
        }
    }


    /**
     * 写授权校验日志
     *
     * @param opDescription 操作描述
     */
    public static void writeLog(String bizAppId, String bizObjId, String opDescription) {
        //记录日志
        AppLogInfo appLogInfo = new AppLogInfo();
        // Reads the user, org, client type and IP from RequestContext, so a request context must
        // exist on the calling thread.
        long userId = RequestContext.get().getCurrUserId();
        appLogInfo.setOpName(ResManager.loadKDString("许可校验", "LicenseServiceImpl_77", "bos-mservice-license"));
        appLogInfo.setOpDescription(opDescription);
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(bizObjId);
        //客户端类型
        appLogInfo.setClientType(RequestContext.get().getClient());
        //客户端ip
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        //记录日志
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 是否为临时许可
     */
    @Override
    public boolean isTemporaryLicense() {
        Map<String, String> cache = LicenseCache.getTempLicenseCache();
        String isTemLic = cache.get("isTemLic");
        return "1".equals(isTemLic);
    }

    /**
     * 获取团队的用户总量
     *
     * @param groupId 团队id
     * @return 用户
     */
    private int getTotalNumber(Object groupId, boolean noNeedUpdateCache) {
        // Reads the group's total from its runtime info through LicGroupRuntimeUtil, and gives 0
        // when there is none. The id is compared in string form.
        int totalCountStr = 0;
        String groupStr = String.valueOf(groupId);
        Map<String, LicGroupRuntime> groupRumtimeInfosById = LicGroupRuntimeUtil.getGroupRumtimeInfosById(Collections.singletonList(groupStr));
        if (!CollectionUtils.isEmpty(groupRumtimeInfosById) && null != groupRumtimeInfosById.get(groupStr)) {
            LicGroupRuntime licGroupRuntime = groupRumtimeInfosById.get(groupStr);
            totalCountStr = licGroupRuntime.getTotalNumber();
            logger.info("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, totalCountStr);
            return totalCountStr;
        }
        logger.info("LicenseServiceImpl.getTotalNumber groupId={}，totalCountStr={}", groupId, totalCountStr);
        return 0;
    }

    /**
     * 获取团队的用户总量
     *
     * @param groupId 团队id
     * @return 用户
     */
    @Override
    public int getTotalNumber(Object groupId) {
        return this.getTotalNumber(groupId, false);
    }

    @Override
    public int getTotalNumberNoUpdateCache(Object groupId) {
        return this.getTotalNumber(groupId, true);
    }

    /**
     * 检查应用是否在授权控制范围内
     *
     * @param appId 参数id
     * @return 是否
     */
    @Override
    public String checkAppInLicenseCtrl(String appId) {
        return LicenseCache.checkAppInLicenseCtrl(appId);
    }


    /**
     * 针对单据标识进行授权校验的方法
     *
     * @param bizAppId 单据所属应用id
     * @return LicenseCheckResult 返回结果
     */
    private LicenseCheckResult checkAppEntityInLicenseCtrl(String bizAppId, String entityTypeId) {
        // Passes unless the entity's owning app has no current-version control groups. If bizAppId
        // is another app without such groups, the method recurses with the owning app, where the
        // ids then match. Blank inputs fail with no message.
        LicenseCheckResult res = new LicenseCheckResult(Boolean.TRUE, "");
        if (StringUtils.isBlank(bizAppId) || StringUtils.isBlank(entityTypeId)) {
            res.setHasLicense(Boolean.FALSE);
            return res;
        }
        LicenseGroupCtrl licenseGroupCtrl = LicenseCache.getLicenseGroupCtrl(bizAppId, entityTypeId);
        //当前先判断数据中是否配置对当前分组进行授权
        Set<Long> curVersionGroups = licenseGroupCtrl.getCurVersionGroups();
        //当前授权的分组与单据所属应用进行校验
        String sourceBizAppId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
        //所传应用与表单所在应用相同 则进行授权校验
        if (bizAppId.equals(sourceBizAppId)) {
            if (CollectionUtils.isEmpty(curVersionGroups)) {
                res.setHasLicense(Boolean.FALSE);
                res.setMsg(ResManager.loadKDString("该表单不在当前应用的许可范围内，请联系产品厂商。", "LicenseServiceImpl_151", "bos-mservice-license"));
            }
            return res;
        } else {
            if (CollectionUtils.isEmpty(curVersionGroups)) {
                //如果当前配置未获取到需要授权的信息 则进行父应用的校验
                return checkAppEntityInLicenseCtrl(sourceBizAppId, entityTypeId);
            } else {
                //如果当前配置的团队进行了授权 则进行返回
                return res;
            }
        }
    }

    /**
     * 判断团队是商用还是试用
     *
     * @param groupId 团队id
     * @return 是否
     */
    private boolean checkBuyLicenseGroup(Long groupId) {
        // True when the cache holds both dates for the group, whatever they are. It does not test
        // whether now lies between them.
        Date expireDate = LicenseCache.getExpireDateByGroup(groupId);
        Date beginDate = LicenseCache.getBeginDateByGroup(groupId);
        return expireDate != null && beginDate != null;
    }

	/**
	 * Routes by the form's isv. isv values that are keys of the ISV version map go to
	 * checkByAppAndBizObj. Any other value, including a blank isv or a missing form row, goes to
	 * the ISV-product or standard-runtime check. In OEM environments the app/entity control check
	 * runs first.
	 */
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
				// Outside OEM environments the app/entity control check is not made.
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
        // Writes only when asked to and when showCheckLogForm() is on. With no LicenseCheckLog in
        // the thread cache under userId_entityTypeId, the message goes to the server log instead.
        // logLevel is passed through unchanged.
        if (writeCheckLog && LicenseUtil.showCheckLogForm()) {
            LicenseCheckLog licenseCheckLog = (LicenseCheckLog)ThreadCache.get(String.format("%s_%s", RequestContext.get().getCurrUserId(), entityTypeId));
            if (licenseCheckLog == null) {
                logger.info("LicenseServiceImpl#addLicenseCheckLog:bizAppId={},entityTypeId={},message={},logLevel={}", new Object[]{bizAppId, entityTypeId, message, logLevel});
                return;
            }
            licenseCheckLog.addLog(message, logLevel);
        }

    }
	
	/**
	 * Reports a refusal through ret: cancel, errorCode 403 and cancelMessage, plus a serialized
	 * notice page when check-log display is on. Every skipped form and every pass returns without
	 * touching ret.
	 */
	@Override
	public void checkLicenseRight(FormShowParameter formShowParameter, Map<String, Object> ret) {
		Long userId = RequestContext.get().getCurrUserId();
		String appId = formShowParameter.getCheckRightAppId();
		String entityTypeId = getEntityTypeId(formShowParameter);
		String formId = formShowParameter.getFormId();
		// 记录每次弹出页面的业务对象标识和功能标识
		logger.info("checkLicenseRight:userId=" + userId + ",appId=" + appId + ",entityTypeId=" + entityTypeId + ",formId=" + formId);

		// The parent parameter may be null; the skip rules below accept that.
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
		// Without an app id, the form config's app number decides, and a blank number falls back
		// to the app that owns the form.
		if(StringUtils.isBlank(appId)) {
			FormConfig fc = FormMetadataCache.getFormConfig(entityTypeId);
			if(StringUtils.isBlank(fc.getBizAppNumber())) {
				bizAppId =  BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
			}else {
				bizAppId =  BizAppServiceHelp.getAppIdByAppNumber(fc.getBizAppNumber());
			}
		}else {
			// A supplied appId must name an existing app, as getAppInfo's result is dereferenced.
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			bizAppId =  app.getId();
		}
		
		LicenseCheckResult checkResult = null;
		boolean hasLicenseRight = true;
		
		// 灰度分组中的元数据不校验
		Map<String,String> map = GrayStrategy.getUserAppGroup(String.valueOf(RequestContext.get().getCurrUserId()), RequestContext.get().getAccountId());
    	// The gray lookup uses the raw appId from the parameter, not the resolved bizAppId, so it
    	// matches only when the caller supplied an id.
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
		
		// Creates the per-thread check log under userId_entityTypeId when it is absent, before any
		// check runs, so that the nested checks can add reasons and the notice page can read them.
		LicenseCheckLog licenseCheckLog = (LicenseCheckLog)ThreadCache.get(String.format("%s_%s", RequestContext.get().getCurrUserId(), entityTypeId), () -> {
		    return new LicenseCheckLog();
        });
		licenseCheckLog.setBizAppId(bizAppId);
		licenseCheckLog.setBizObjId(entityTypeId);
		// For mobile parameters the form id can differ from the entity id that getEntityTypeId
		// resolved, so the page and its entity may be checked separately.
		if(formShowParameter instanceof MobileBillShowParameter || formShowParameter instanceof MobileListShowParameter || formShowParameter instanceof MobileFormShowParameter) {
			// 先校验移动端页面
			checkResult = checkLicenseRight(userId, bizAppId, formId);
		}
		// 移动端结果为空或没有许可组时，再校验entityTypeId
		if(checkResult == null || checkResult.getGroupIDs().isEmpty()) {
			checkResult = checkLicenseRight(userId, bizAppId, entityTypeId);
		}
		if(checkResult != null) {
			hasLicenseRight = checkResult.getHasLicense();
		}
		// Refusal only; ret is left untouched on a pass.
		if(!hasLicenseRight) {
			ret.put("cancel", Boolean.TRUE);
			ret.put("errorCode", ErrorPageCode.ERROR_403);
			
			if(checkResult != null) {
				ret.put("cancelMessage", checkResult.getMsg());
				if (LicenseUtil.showCheckLogForm()) {
                    // Building the notice page also saves the check log and puts its id into the
                    // page.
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
        // Opens lic_licchecknotice modally, with every message from the thread's check log, the
        // final refusal message and the id of the saved log.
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
        // Expects the thread-cache log created in checkLicenseRight. The log gets a new id from
        // the t_lic_licchecklog sequence and the refusal message, then is stored through
        // LicenseLogUtil.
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
	    // True only when the parent is the main console, the home page or the owning app's home
	    // form, and the form's inherit path contains a fixed ancestor form id. Any exception gives
	    // false.
	    boolean isCustomCardInHomePage = false;
        if (parentShowParameter == null) {
            return false;
        }
        try {
            boolean isInHomePage = false;
            String parentFormId = parentShowParameter.getFormId();
            if (!"pc_main_console".equals(parentFormId) && !"home_page".equals(parentFormId)) {
                String appId = parentShowParameter.getAppId();
                if (StringUtils.isNotBlank(appId)) {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                    if (appInfo == null) {
                        return false;
                    }
                    // homeNum must be set for the app, since equals is called on it.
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
                // inheritpath must be non-null, as contains is called on it.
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
		// Refuses everything while the isvCtrl breaker is open. When the app's isv is the literal
		// tested below and the app has control groups, the user must pass one of those groups
		// before checkByAppAndBizObj runs in ISV-product mode. Every other app goes straight to
		// that mode.
		LicenseCheckResult checkResult = new LicenseCheckResult();
		
		if (LicenseCache.isCircuitBreaker("isvCtrl")) {
			checkResult.setHasLicense(false);
			checkResult.setMsg(ResManager.loadKDString("许可信息有误，功能暂时无法使用，请联系管理员。", "LicenseServiceImpl_165", "bos-mservice-license", new Object[0]));
			return checkResult;
		}
		String isv = "";
		try {
			AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
			isv = appInfo.getIsv();
		}catch(Exception e) {
			logger.error("App not found : appId=" + bizAppId, e);
		}
		logger.info("checkLicenseRight isv:" + isv);
		if ("kingdee".equals(isv)) {
			String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
			logger.info("checkLicenseRight group:" + group);
			if (StringUtils.isNotBlank(group)) {
				String[] groupIDs = group.split(";");
				for (String groupId : groupIDs) {
					// Groups are tried in stored order, separated by semicolons. The first pass
					// ends the loop, and a non-numeric id throws NumberFormatException.
					Long groupID = Long.parseLong(groupId);
					// 校验用户所在的组里面是否存在应用权限和业务对象权限
					checkResult = checkUserInGroup(userId, groupID, bizAppId, entityTypeId,false);
					if (checkResult.getHasLicense() == true) {
						break;
					}
				}
				// If every group fails, the last group's refusal is returned.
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
		// Returns mode 4 whenever the public enablemultiorg parameter exists, whatever its value.
		// Otherwise it returns the cached mode type when that is positive, else 3. A failed
		// parameter load counts as absent.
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
		// No-code bills and the app's own home form pass at once. After those checks, mode types 2
		// and 4 always use checkDevLicenseV4. Otherwise the product version picks the check: the
		// 1.0 family goes to the CP_DEV group, 2.0 and 3.0 to checkLicenseV2, anything else to
		// checkDevLicenseV4.
		LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.TRUE,"");
		
		boolean noCodeBill = ((NoCodeRuntimeService)ServiceFactory.getService(NoCodeRuntimeService.class)).isNoCodeBill(entityTypeId);
		// 无代码单据跳过校验
        if(noCodeBill) {
        	return checkResult;
        }
        // 应用首页跳过校验
        AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
        // bizAppId must resolve to an app, since its home form number is read without a check.
        if (entityTypeId.equals(appInfo.getHomeNum())) {
            return checkResult;
        }
		int modeType = getModeType();
		if(modeType == 2 || modeType == 4) {
			return checkDevLicenseV4(userId, bizAppId, entityTypeId);
		}
		// A missing version is treated as 5.0 and so lands in checkDevLicenseV4.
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
		// 0.2 is already mapped to 2.0 above; 0.3 reaches checkLicenseV2 unchanged.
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
	 * True when any cached ISV product has this isv number, ignoring case. If none has it but the
	 * isv is listed in the account's isv_info system property, a KDBizException is thrown instead
	 * of returning false.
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
	 * Reads isv_info_<accountId> from the system properties, decrypts it when Encrypters marks it
	 * as encrypted, and parses it as a JSON set. No account id, or a blank property, gives an
	 * empty set.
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
	 * Runtime rule for versions 2.0 and 3.0. For apps with the literal isv and control groups,
	 * passing one control group leads to a check of group 39 for apps marked for all users, or
	 * group 40 otherwise. If that fails, or no control group passes, group 13 decides. Apps with
	 * another isv, or with no control groups, are judged on group 13 alone.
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
                        // usertype must be non-null, as split is called on it.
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
        		// Example: a control group passes, the app is not for all users and the user lacks
        		// group 40, so the result is that of group 13.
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
        return LicenseServiceHelper.checkUserInGroup(userId, groupID);
	}
	

	/**
	 * Works in two stages. The fusion stage applies to apps with the literal isv that have control
	 * groups or are listed as offline apps. It needs a passing control group (or the offline
	 * allowance), the CP_DEVB group, and the entity enabled in lic_stddevcfg within the purchased
	 * form count. If that stage does not pass, group 13 is checked. The fusion result is returned
	 * only when it passed, or when group 13 also fails.
	 */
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
			// && binds tighter than ||, so offlineAppIdsByOldVersion counts only when version 6 is
			// not the initial version and the mode is neither 2 nor 4, while a control group or
			// offlineAppIds counts on its own.
			if (StringUtils.isNotBlank(group) || offlineAppIds.contains(bizAppId)
					|| offlineAppIdsByOldVersion.contains(bizAppId)
							&& (!InitailVersionServiceHelper.isInitailVersion(6) && 2 != modeType && 4 != modeType)) {// 如果该应用被管控需校验license
				if (StringUtils.isNotBlank(group)) {
					String[] groupIDs = group.split(";");
					// 管控应用需校验变量中所有的分组，校验通过了就不再校验
					for (String groupId : groupIDs) {
						Long groupID = Long.parseLong(groupId);
						checkResult = this.checkUserInGroup(userId, groupID, bizAppId, entityTypeId, Boolean.FALSE);
						if (checkResult.getHasLicense()) {
							break;
						}
					}
					// The message naming every control group is built even when one passed. It
					// feeds the check log when the fusion stage does not pass.
					assignLicenseMessage = buildAssignLicenseMessage(groupIDs);
				}
				// 存在相关的应用，并授权成功
				if (checkResult != null && checkResult.getHasLicense()) {
					// ignore某些应用 且 用户类型包含3时，可以直接通过
					if (ignoreAppIds.contains(bizAppId)) {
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
					// The offline allowance can create a result even when no control group was
					// checked.
					String productVersion = getProductVersion();
					// 按产品版本判断脱机应用是否放行
					if (!LicenseUtil.compareVersion("6.0", productVersion)) {
						if (null == checkResult) {
							checkResult = new LicenseCheckResult();
						}
						checkResult.setHasLicense(Boolean.valueOf(true));
					}
				}
				if (checkResult != null && checkResult.getHasLicense()) {
					// 校验服务应用的CP_DEVB
					checkResult = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
				}
				if (checkResult != null && checkResult.getHasLicense()) {
					// 加载融合版表单配置
					DynamicObject[] load = BusinessDataServiceHelper.load("lic_stddevcfg", "bizobject,status", null);
					// CP_DEVB_252 二开表单数量上限
					int totalNumber = LicenseServiceHelper.getTotalNumber(252L);
					// getFormCount counts the config rows whose status is the string true.
					// Example: 51 enabled forms against a purchased total of 50 give the
					// over-limit refusal, whatever the entity.
					int formCount = getFormCount();
					logger.info("checkDevLicenseV4.getFormCount : " + formCount);
					// A null config array within the limit falls to the last branch and is refused
					// as not configured.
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

						// An entity listed only as disabled gets the disabled-form message, and an
						// entity absent from the config gets the not-configured message. An
						// enabled entity keeps the pass.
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
						checkResult.setHasLicense(Boolean.FALSE);
						String message = ResManager.loadKDString(
								"“开发服务运行时-融合版”中未配置该应用表单，或没有“开发服务运行时-独立版”许可，请联系管理员。", "LicenseServiceImpl_122",
								"bos-mservice-license", new Object[0]);
						checkResult.setMsg(message);
					}
				} else {// 管控group中的分组校验失败，重置校验结果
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
		// Group 13 is checked without a missing-assignment entry whenever the fusion stage did not
		// pass. The hints below are added before the final choice of result.
		setLicenseCheckLog(bizAppId, entityTypeId, appInfo, assignLicenseMessage, checkResult, checkUserInDEVPGroup);

		// 融合版有结果且独立版未通过时，返回融合版的校验结果
		if (checkResult != null && (checkUserInDEVPGroup != null && !checkUserInDEVPGroup.getHasLicense()
				|| checkUserInDEVPGroup == null)) {
			// Example: fusion refused for too many forms and group 13 refused, so the fusion
			// message is returned. If group 13 passes, its pass is returned.
			return checkResult;
		}

		return checkUserInDEVPGroup;
	}

	/**
	 * Adds hints when either stage failed: the three fusion requirements when group 252 has dates,
	 * and the standalone-group hint when group 13 has dates. Each hint is written with
	 * writeCheckLog true.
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
	 * Joins the quoted group names with the localised word for or and wraps them in the assignment
	 * message. Each name may cost a lic_group query.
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

	/**
	 * Reads every config row and counts those whose fstatus is exactly the string true.
	 */
	private static int getFormCount() {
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

	/**
	 * An exception while signing is logged and yields an empty string.
	 */
	public String sign(String data, String privateKey) {
		String sign = "";
		try {
			sign = RSAUtil.sign(data, privateKey);
		} catch (Exception e) {
			logger.error("LicenseServiceImpl.sign签名失败", e);
			return "";
		}
		return sign;
	}

	/**
	 * An exception while verifying counts as a failed verification and is logged at info.
	 */
	public boolean verify(String data, String publicKey, String sign) {
		boolean verify = false;
		try {
			verify = RSAUtil.verify(data, publicKey, sign);
		} catch (Exception e) {
			logger.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
			return false;
		}
		return verify;
	}

	/**
	 * The result is cached per tenant as the string true or false. On a miss the method calls
	 * getTenantTypeFromMc, and any value other than public, including the result of a failed call,
	 * is cached as false.
	 */
	public String getPubTenantType() {
		String type = "tenant_type_" + RequestContext.get().getTenantId();
		String cachekey = "tenant_type";
		String tenantType = LicenseCacheMrg.getCache(type, cachekey);

		if (StringUtils.isBlank(tenantType)) {
			try {
				tenantType = this.getTenantTypeFromMc();
			} catch (Exception e) {
				logger.error(String.format("获取环境部署方式异常，%s", e.getMessage()), e);
			}

			if ("public".equals(tenantType)) {
				tenantType = Boolean.TRUE.toString();
			} else {
				tenantType = Boolean.FALSE.toString();
			}
			LicenseCacheMrg.putCache(type, cachekey, tenantType);
		}
		return tenantType;
	}

	/**
	 * Success requires errorcode 100. Any other code, and any failure, ends in KDBizException; the
	 * inner exception is caught and replaced by the one from the outer catch. The URL and
	 * parameters are built only for log messages.
	 */
	private void notifyMcUpdateLic() {
		String tenantId = RequestContext.get().getTenantId();
		Map<String, String> param = new HashMap<>();
		param.put("tenantId", tenantId);

		String clusterName = System.getProperty("clusterName");
		param.put("envNumber", clusterName);
		String mcServer = System.getProperty("mc.server.url");
		String mcLoadLicUrl = mcServer + "/kapi/app/mc/updateLicensefromEASCloud";

		String notifyResult = null;
		try {
			notifyResult = LicenseMCApiUtil.notifyMcUpdateLicFile();
			JSONObject result = JSON.parseObject(notifyResult);
			Object code = result.get("errorcode");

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

	/**
	 * Returns the tenantType of the first license in the data when errorcode is 100, decrypting
	 * the data first when it is encrypted. Every other outcome is logged and ends in
	 * KDBizException, which getPubTenantType catches. The URL and parameter map serve only the log
	 * messages.
	 */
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
			if (errorCode != null && Integer.parseInt(errorCode.toString()) == 100) {
				Object dataJson = licJson.get("data");
				String licenseData = String.valueOf(dataJson);
				if (Encrypters.isEncrypted(licenseData)) {
					licenseData = Encrypters.decode(licenseData);
				}
				JSONArray licenses = JSON.parseArray(licenseData);
				if (!CollectionUtils.isEmpty(licenses)) {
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

	/**
	 * Loads the cached parameters of a fixed system app id, with view type 15, at the parameter
	 * root org and account book 0. Returns null when no map comes back.
	 */
	private static Object getParameterFromCache(String key) {
		final String systemParamAppId = "83bfebc8000037ac";
		AppParam appParam = new AppParam();
		appParam.setAppId(systemParamAppId);
		appParam.setViewType("15");
		appParam.setOrgId(((IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class))
				.getParamRootOrgId());
		appParam.setActBookId(0L);
		Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return paramMap == null ? null : paramMap.get(key);
	}

	/**
	 * Only a value whose string form is true, in any case, enables the parameter; a missing value
	 * disables it.
	 */
	private static boolean isEnableSysParam(String sysParamKey) {
		Object isEnable = getParameterFromCache(sysParamKey);
		return isEnable != null && Boolean.parseBoolean(isEnable.toString());
	}

	private static boolean isEnablePermTolicense() {
		return isEnableSysParam("enablepermtolic");
	}

	private static boolean isEnableAutoAssignAllUserLic() {
		return isEnableSysParam("autoassignalluserlic");
	}


	/**
	 *
	 * @return key is group id , value is group name
	 */
	public Map<Long, String> getHasBoughtLicGroup() {
		// Collects the groups with a positive total in any license detail line, named by their
		// zh_CN name. On versions 0.1, 1.0 and 1.5 the names are replaced from the V1 map where it
		// has the id. Errors are logged, and whatever was read so far is returned.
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
			
			if(productversion.equals("0.1") || productversion.equals("1.0") ||
			   productversion.equals("1.5") ) {
				Map<String, String> licenseGroupV1 = LicenseGroupUtil.getLicenseGroupV1("1");
				for (Long key : licenseGroup.keySet()) {
					if(!licenseGroupV1.containsKey(key.toString()))
						continue;
					
					licenseGroup.put(key, licenseGroupV1.get(key.toString()));
                }
			}
			
		}catch (Exception e){
			logger.error("LicenseServiceImpl.getHasBoughtLicGroup method error" , e);
		}
		return licenseGroup;
	}

	public Set<String> getHasBoughtBizApp() {
		// Apps linked through lic_appgroup to any bought group; if there are none, an empty set.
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


	/**
	 * Cached per account as JSON. The result is the whitelisted apps plus the bought apps. With an
	 * empty whitelist only the bought apps are returned and nothing is cached, so that case
	 * queries again on every call.
	 */
	public Set<String> getAvailableApps() {
		String cacheType = LicenseCacheMrg.getType4AvailableApp();
		String key = "AvailableApp" + RequestContext.get().getAccountId();
		
		String availableAppCacheStr = LicenseCacheMrg.getCache(cacheType, key);
		if(StringUtils.isNotBlank(availableAppCacheStr)) {
			return SerializationUtils.fromJsonString(availableAppCacheStr, Set.class);
		}

		DynamicObjectCollection appWhiteList = QueryServiceHelper.query("lic_appwhitelist", "bizapp", null);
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

	/**
	 * Counts in one of two ways. Unless amounts are controlled ignoring time, the result is the
	 * total minus the bitmap-allocated count. Otherwise it is the group's fremaincount minus the
	 * rows still in syncstatus 2, floored at 0: remain 5 with 2 pending gives 3, remain 1 with 3
	 * pending gives 0. A null id gives 0.
	 */
	public int getRemainNumber(Object groupId) {
		logger.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
		if(groupId==null)
			return 0;
		
		Long groupIdL = Long.valueOf(groupId.toString());
		Integer remainCount = 0;
		Map <Long,Integer> licAllocateNumberByGroupIds = null;
		
		boolean isCtrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
		if(!isCtrlAmountIgnoreTime) {
			List<Long> groupIds = Collections.singletonList(groupIdL);
			licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
			// The engine map must hold this group's id, as its value is unboxed. This branch is
			// not floored at 0.
			return this.getTotalNumber(groupId) - licAllocateNumberByGroupIds.get(groupIdL);
		}
		
		String sql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
		remainCount = DB.query(DBRoute.base,sql ,new Object[] {groupIdL},k ->{
			int remain = 0;
			while(k.next()) {
				// With several detail rows for the group, the last one read wins.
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
		
		if(remainCount - need >0 )
			return remainCount -need;
		
		return 0;
	}

	 
	/**
	 * Priority order: the isMC system property set to true gives an empty string; then any
	 * watermark text; then the education-edition label for that software name; otherwise an empty
	 * string.
	 */
	public String getLicenseType() {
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

	/**
	 * True for a temporary license unless isShowWaterMark is explicitly 0.
	 */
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

	/**
	 * An absent or 0 isShowWaterMark gives an empty string. Otherwise the scene type picks the
	 * text, and PRD, a blank scene or an unknown scene give an empty string.
	 */
	private String getWaterMark() {
		Map<String, String> cache = LicenseCache.getTempLicenseCache();
		String isShowWaterMark = cache.get("isShowWaterMark");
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

	
	/**
	 * Passes when bizAppId is in the purchased module set. Otherwise it refuses with the app's
	 * name, retrying the lookup with the id lower-cased and falling back to the raw id when both
	 * lookups fail.
	 */
	public LicenseCheckResult checkLicenseModules(String bizAppId) {
		logger.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + bizAppId);

		LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE, "");
		
		Set<String> licenseModules = this.getLicenseModules();
		if (licenseModules != null && !licenseModules.isEmpty() && licenseModules.contains(bizAppId))
			result.setHasLicense(Boolean.TRUE);
		else {
			AppInfo appInfo = null;
			try {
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
		// Publishes in slices of getMaxMQPulishCount() / 100 logs; 5000 gives slices of 50, so 120
		// logs go out as 50, 50 and 20. The configured count must be at least 100 for the slice
		// size to be positive. Failures are logged, and the publisher is closed in finally.
		if (null == licenseAssignLogs || licenseAssignLogs.isEmpty())
			return;
		
		MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "license_service");
		
		try {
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
	
    
	/**
	 * Produces one notice per license row, ordered by expiry, with an extra notice for one fixed
	 * product id below version 5.0. If even the last notice shows negative days, everything has
	 * expired and the list goes to any user; otherwise only the administrator gets it. With no
	 * licenses a not-bought notice is returned.
	 */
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
		sql.append(String.format(" and tlil.flocaleid = '%s' ", langName));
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
				
				// differentDays gives the days from now to the expiry, negative once it has
				// passed.
				int toExpireDays = LicenseExpireUtil.differentDays(new Date(), expDate);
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
		
		
		if(!CollectionUtils.isEmpty(msgs) && (Integer)msgs.get(msgs.size()-1).get("days")<0 ){
			isExpire=true;
		}
		
		if(!hasLic){
			Map<String,Object> result = new HashMap<>(3);
			result.put("msg", ResManager.loadKDString("未购买许可，请先购买许可并进行同步。", "LicenseServiceImpl_125",
					"bos-mservice-license", new Object[0]));
			result.put("overTime", false);
			result.put("days", 0);
			msgs.add(result);
		}
        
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
	
	/**
	 * Example: -1 gives the expired text, 0 the today text and 12 the 12-days-left text. More than
	 * 30 days adds an entry with no msg, only days and overTime.
	 */
	private void addMsg(List<Map<String, Object>> msgs, String name, int expireDays) {
		Map<String, Object> result = new HashMap<>(3);
		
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
		// Only detail lines of type-2 groups present in the map change: assignedcount becomes the
		// given count, and remaincount becomes the total minus that count, floored at 0 with a
		// warning. Example: total 10 and count 12 give assigned 12 and remain 0. Every license is
		// saved, and any failure returns false.
		if(CollectionUtils.isEmpty(groupIdAndCount))
			return false;
		
		logger.info("特性分组反写 groupIdAndCount : " + groupIdAndCount);
		
		try {
			DynamicObject[] load = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.assignedcount,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.group.type,lic_licensedetail.remaincount",null);
			for (DynamicObject dynamicObject : load) {
				DynamicObjectCollection licenseDetails = dynamicObject.getDynamicObjectCollection("lic_licensedetail");
				Iterator<DynamicObject> iterator = licenseDetails.iterator();
				while (iterator.hasNext()) {
					DynamicObject licenseDetail = iterator.next();
					Object groupType = licenseDetail.get("group.type");
					// The type is compared with the string 2, so the group type must be stored as
					// a string for a line to match.
					if(null!=groupType && "2".equals(groupType)){
						Long groupId = (Long) licenseDetail.get("group.id");
						Integer count = groupIdAndCount.get(groupId);
						Object total = licenseDetail.get("totalcount");
						if(null == count ||  null==total)
							continue;
						
						Integer totalcount= Integer.valueOf(total.toString());
						int remainCount = totalcount - count;//剩余数
						if (count > totalcount) {
							logger.warn("许可分组（id：" + groupId + "）已分配数大于总数" + total);
							remainCount = 0;
						}
						
						licenseDetail.set("assignedcount", count);
						licenseDetail.set("remaincount", remainCount);
					}
				}
			}
			SaveServiceHelper.save(load);

		}catch (Exception e){
			logger.error("反写许可详情出错" , e);
			return false;
		}
		return true;
	}

	



    /**
     * Looks for a reason to skip licensing, walking up to three parent pages. The reasons are:
     * forms allowed for anonymous users opened without a user, base-data models, parameter forms
     * opened from a parameter console, the license update form, forms flagged isIgnoreLicense in a
     * whitelisted context, and forms under designer, preview or XK-list pages. The entity rules
     * always use the original entityTypeId.
     */
    private static boolean isIgnoreLicense(FormShowParameter showParameter, FormShowParameter parentShowParameter, String entityTypeId, int count) {
        if (null == showParameter) {
            return false;
        }
        PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(entityTypeId);
        if (permControlType != null) {
            long currUserId = RequestContext.get().getCurrUserId();
            // User ids -1 and 0 count as anonymous.
            if (permControlType.isAnonymousUserControl() && (currUserId == -1L || currUserId == 0L)) {
                return true;
            }
        }
        String modelType = FormMetadataCache.getFormConfig(entityTypeId).getModelType();
        if (ignoreModelTypes.contains(modelType)) {
            return true;
        }
        if (IGNORE_MODEL_PARAM.equals(modelType) && null != parentShowParameter && ("bos_param_console".equals(parentShowParameter.getFormId()) || "bos_parameterconsole".equals(parentShowParameter.getFormId()) || "bos_billparamset".equals(parentShowParameter.getFormId()))) {
            return true;
        }

        // 许可更新无需检查license
        if ("lic_updatelicense".equals(showParameter.getFormId())) {
            return true;
        }
        Boolean isIgnoreLicense;
        Object param = showParameter.getCustomParam("isIgnoreLicense");
        // The flag may arrive as the string true or as a Boolean; any other type fails the cast.
        if (param instanceof String) {
            isIgnoreLicense = "true".equals(param);
        } else {
            isIgnoreLicense = (Boolean) param;
        }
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
        if (null != parentShowParameter) {
            String parentFormId = parentShowParameter.getFormId();
            if ("ide_formdesigner".equals(parentFormId) || "bos_devp_pagepreview".equals(parentFormId) || "bos_devportal_bizpagelist".equals(parentFormId)
                    || "bos_mobilepreview".equals(parentFormId) || "bos_devpn_formdesign".equals(parentFormId) || "devpn_formpreview".equals(parentFormId)
                    || "bos_devn_appdetail".equals(parentFormId) || "bos_bizextpreview".equals(parentFormId) || IGNORE_LICENSE_WHITE_XK_LIST.contains(parentFormId)) {
                return true;
            }
            // Example: the parent, grandparent and great-grandparent are examined, each becoming
            // the showParameter of the next call; a fourth level is not.
            if (++count >= 3) {
                return false;
            }
            try {
                showParameter = parentShowParameter;
                // A failure to fetch the next parent is logged and ends the walk with false.
                parentShowParameter = SessionManager.getCurrent().getFormShowParameter(parentShowParameter.getParentPageId());
                return isIgnoreLicense(showParameter, parentShowParameter, entityTypeId, count);
            } catch (Exception e) {
                logger.error("Get ParentShowParameter Exception.", e);
            }
        }
        return false;
    }


    private static boolean isPush(FormShowParameter showParameter, FormShowParameter parentShowParameter, String entityTypeId) {
        if (null == parentShowParameter) {
            return false;
        }
        // True when the parent view's page cache holds a non-blank conversion result under
        // ConvPageCacheKey_ConvertOperationResult; a missing view gives false.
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
     * List parameters use their bill form's entity, or their own form id when there is no bill
     * form. Bill and mobile parameters use their form config's entity, and all others use the form
     * id.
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

    @Override
    public Map<String, Date> getGroupTimeRange(Long groupId) {
        // A null or 0 id reads the first license's activation and expiry dates; any other id reads
        // the first detail line of that group. Both dates are read as strings and parsed with
        // yyyy-MM-dd HH:mm:ss. No row gives an empty map.
        Map<String, Date> result = new HashMap<String, Date>(2);
        if (null == groupId || groupId == 0) {
            final String sql = "select factivedate BEGINDATE,fexpdate ENDDATE from t_lic_license";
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

    @Override
    public void addUserAllUserLicGroup(List<Long> userIds) {
        // Runs only when autoassignalluserlic is on. The group ids come from the id inside each
        // fbasedataid entry of the alluserlicegroup parameter, which must then be a list, and the
        // assignment runs on a thread pool.
        if (!isEnableAutoAssignAllUserLic()) {
            return;
        }
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        logger.info("addUserAllUserLicGroup userIds- " + userIds);
        List<HashMap<String, Object>> alluserlicegroups = (List<HashMap<String, Object>>) getParameterFromCache("alluserlicegroup");
        Set<Long> groupIdSet = new HashSet<Long>(2);
        for (HashMap<String, Object> group : alluserlicegroups) {
            Map<String, Object> groupInfo = (Map<String, Object>) group.get("fbasedataid");
            Long groupId = Long.valueOf(groupInfo.get("id").toString());
            groupIdSet.add(groupId);
        }
        AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, groupIdSet.toArray(new Long[]{}));
        ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", thread);
    }

    @Override
    public boolean isSingleOrgManageMode() {
        // Mode 1 is single-org. Mode 4 is single-org only when enablemultiorg is a Boolean false;
        // null, a String or any other value gives false. Other modes give false.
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
        // Every requested id starts at 0, and duplicate ids collapse; detail lines then supply
        // assignedCount. In high-availability mode, registered (type 1) groups take their count
        // from the bitmap engine, or from the account-level assignment when amounts are controlled
        // ignoring time or the tenant is public.
        if (groupIds == null || groupIds.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isCtrlAmountLic = LicenseCache.isCtrlAmountIgnoreTime();
        boolean isPubTenantType = Boolean.parseBoolean(getPubTenantType());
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
                // Every detail line needs a group, since its id and type are read without a null
                // check.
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
        return LicenseConfigHelper.getLicenseConfigImpl();
    }

    @Override
    public List<Map<String, String>> getProdInfosByGroup(String groupNumber) {
        if (groupNumber == null)
            return Collections.EMPTY_LIST;

        List<Map<String, String>> productInfos = new ArrayList<Map<String, String>>(2);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper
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
            if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                productName = ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license",
                        new Object[0]);
            }
            productInfo.put("productName", productName);

            String productId = "";
            if (softwareName.equals("kingdee cloud 5.0 for education")) {
                productId = "1I6COPY94UBO";
            }
            DynamicObject product = dynamicObject.getDynamicObject("prodid");
            if (product != null) {
                productId = product.getPkValue().toString();
            }
            productInfo.put("prodid", productId);

            productInfos.add(productInfo);
        }
        return productInfos;
    }

    /**
     * Shares its literal with UDD_GROUP_TOTAL_COUNT. getTotalNumber gives 0 for an unknown group,
     * which is never unlimited.
     */
    @SuppressWarnings(value = {"rawtypes", "unchecked"})
    private boolean isLicenseGroupUDD(Long groupID) {
        // 分组总数为 999999 表示不限数量
        return 999999 == getTotalNumber(groupID);
    }

    @Override
    public boolean isIsv(String entityTypeId) {
        // A blank id gives false. Otherwise the form's isv, blank when there is no form row, goes
        // to checkIsvProd, which can throw.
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
        // A null or empty id list means every group. Group 16 counts differently: its total is the
        // stored count times 10000, and its used count is the SMS success sum from the message
        // center. Registered groups then take their used count from the bitmap engine. Example:
        // group 16 with count 2 gives a total of 20000, and 5000 sent leaves 15000.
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
                if (!CollectionUtils.isEmpty(groupIds) && !groupIds.contains(groupId)) {
                    continue;
                }
                if (groupObj.getString("type").equals("1")) {
                    registerGroupSet.add(groupId);
                }
                // When a group appears in several licenses, the later detail line overwrites the
                // earlier counts.
                LicenseGroupInfo licenseGroupInfo = result.computeIfAbsent(groupId, k -> new LicenseGroupInfo());
                licenseGroupInfo.setId(groupId);
                licenseGroupInfo.setName(groupObj.getLocaleString("name").getLocaleValue());
                licenseGroupInfo.setType(groupObj.getString("type"));

                long totalCount = 0;
                long assignCount = 0;
                long remainCount = 0;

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

                // Only a total of exactly 999999 is unlimited; for any other total the display
                // strings are left empty.
                boolean isLicenseGroupUDD = UDD_GROUP_TOTAL_COUNT == totalCount;
                licenseGroupInfo.setUDD(isLicenseGroupUDD);
                licenseGroupInfo.setTotalCountStr(isLicenseGroupUDD ? noLimitStr : "");
                licenseGroupInfo.setUsedCountStr(isLicenseGroupUDD ? "-" : "");
                licenseGroupInfo.setRemainCountStr(isLicenseGroupUDD ? noLimitStr : "");
            }
        }

        Map<Long, Integer> groupId2AssignCount = LicenseUserRelEngine
                .getLicAllocateNumberByGroupIds(new ArrayList<>(registerGroupSet));
        for (Entry<Long, LicenseGroupInfo> entry : result.entrySet()) {
            Long groupID = entry.getKey();
            Integer assignCount = groupId2AssignCount.get(groupID);
            if (assignCount == null) {
                continue;
            }
            Long assignCountLong = assignCount.longValue();
            LicenseGroupInfo licenseGroupInfo = entry.getValue();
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
