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

public class LicenseServiceImpl implements ILicenseService {
   private static final String ENTITY_BOS_USER = "bos_user";
   private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);
   private static final String ENTITY_REGUSER_LOG = "lic_reguserlog";
   private static final String ENTITY_USERBITMAPINDEX = "lic_userbitmapindex";
   private static final String PROPERTY_OP_NAME = "opname";
   private static final String PROPERTY_OP_DESCRIPTION = "opdescription";
   private static final String PROPERTY_OP_TIME = "optime";
   private static final String PROPERTY_USER = "user";
   private static final int MAX_DATA = 500;
   public static final String SYNCSTATUS = "2";
   public static final String SPLIT = "_SPLIT_";
   private static final String ENTITY_LIC_USER_GROUP = "lic_userlicensegroup";
   private static final String LIC_MODULE = "lic_module";
   /**
    * This field is an instance field, so the localized text is resolved once when each service
    * instance is created, not on every call that uses it.
    */
   private String UPLOAD_REG_USER = ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license", new Object[0]);
   private static final String FMODEL_TYPE_BASE_FORM = "base";
   //控制忽略的常量
   private static List<String> ignoreModelTypes = Collections.singletonList(FMODEL_TYPE_BASE_FORM);
   /**
    * This field is neither final nor a list, unlike ignoreModelTypes above. ignoreModelTypes is a
    * singleton list and rejects any addition.
    */
   private static String IGNORE_MODEL_PARAM = "parameter";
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
   private static final String GROUP_PRO_FSS = "PRO_FSS";
   /**
    * 忽略的appid
    */
   private static List<String> ignoreAppIds = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2", "1QZY/LSR+O+B", "1QZXKQR2I87+", "1QZXQ1QM0RHJ", "1QZWXGSDUB/A");
   /**
    * 需要控制下线的应用标识
    */
   private static List<String> offlineAppIds = Collections.singletonList("/DNEA3QW/ATD");
   private static final int UDD_GROUP_TOTAL_COUNT = 999999;
   /**
    * Arrays.asList returns a fixed-size list. Entries can be replaced, but add or remove throws
    * UnsupportedOperationException. The same applies to ignoreAppIds above.
    */
   private static List<String> offlineAppIdsByOldVersion = Arrays.asList("2AN7+R08B0/5", "0DUMFA=HL9S1", "101/NKY=9OLA", "eae607fb000152ac", "SE7/UZFDVIE");
   /**
    * Entries are compared as strings, so "01" or " 1" do not match "1".
    */
   private static final List<String> blackList = Arrays.asList("1", "2", "3", "10");
   /**
    * Collectors.toMap throws IllegalStateException on a repeated key, and each value is cast to
    * Float. A duplicate key or a value written without the F suffix, such as 4, therefore fails
    * class initialisation rather than any single call.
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
      // The static block fills both lists during class initialisation, so they are complete before
      // any code can read them. The initial capacity of 64 is only a sizing hint and sets no
      // limit. A form key listed in only one of the two lists is matched only against that list.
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

}
