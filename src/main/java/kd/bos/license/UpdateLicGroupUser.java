/*
 * Uploads the registered users to the cloud account service and records the outcome.
 * synUserToCloud reads the users from ILicenseService.getCloudUserInfo and opens the upload
 * progress. It hands the list to upload for a signed JSON POST and judges the answer by its
 * errcode. Only on acceptance does markUploaded move the matching licence-group rows from
 * syncstatus 2 to 1. Afterwards the progress is closed, the message stored and a sync log written
 * through addSyncLog, so all three match the returned map.
 */
package kd.bos.license;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Uploads the registered users (with their licence groups) to the cloud's registration. */
public class UpdateLicGroupUser {

    private static final Log logger = LogFactory.getLog(UpdateLicGroupUser.class);
    /**
     * Appended to NextCloud.CLOUD_URL, which ends with '/' when set, so this path starts without
     * one.
     */
    private static final String UPLOAD_PATH = "clouderp/account/users/upload";

    /**
     * Uploads the users of getCloudUserInfo(), keeping the upload progress and a sync log. The
     * answer holds "success" and "msg" (why not). Only an accepted upload marks the pending rows
     * (syncstatus 2) of the uploaded users as synchronised (1).
     */
    public Map<String, Object> synUserToCloud(boolean isTest) {
        ILicenseService service = ServiceFactory.getService(ILicenseService.class);
        String opName = ResManager.loadKDString("上传注册用户", "UpdateLicGroupUser_1", "bos-license-business");
        List<CloudUserInfo> users = service.getCloudUserInfo();
        int total = users.size();
        // Marks the upload as running (inSync and inUpdate true, 0 of total) before the empty
        // check, so the closing call below replaces a started state.
        service.updateUploadRegUserProgress(true, 0, total, false, false, true, false);
        boolean success = false;
        String msg;
        // An empty list counts as success and sends no request; the progress then ends at 0 of 0.
        if (users.isEmpty()) {
            success = true;
            msg = ResManager.loadKDString("没有需要上传的注册用户。", "UpdateLicGroupUser_2", "bos-license-business");
        } else {
            try {
                String body = upload(users, isTest);
                JSONObject answer = JSON.parseObject(body);
                // errcode is compared as text, so a numeric 0 and the string "0" both count as
                // accepted, while a missing errcode becomes "null" and a failure.
                success = answer != null && "0".equals(String.valueOf(answer.get("errcode")));
                // When the body parses to no JSON object, the raw body is shown as the cloud's
                // reason in place of its description.
                msg = success ? String.format(ResManager.loadKDString("已上传%s个注册用户。", "UpdateLicGroupUser_3",
                        "bos-license-business"), total)
                        : String.format(ResManager.loadKDString("云端拒绝了注册用户上传：%s", "UpdateLicGroupUser_4",
                        "bos-license-business"), answer == null ? body : answer.getString("description"));
                // Rows are marked only after acceptance; if marking throws, the catch below
                // reports failure even though the cloud already took the users.
                if (success) {
                    markUploaded(users);
                }
            } catch (Exception e) {
                logger.error("UpdateLicGroupUser.synUserToCloud: upload failed", e);
                success = false;
                msg = String.format(ResManager.loadKDString("上传注册用户失败：%s", "UpdateLicGroupUser_5",
                        "bos-license-business"), e.getMessage());
            }
        }
        // Closes the progress: five accepted users give 5 of 5 with isUpdateSuccess true, and any
        // failure gives 0 of 5 with it false.
        service.updateUploadRegUserProgress(false, success ? total : 0, total, success, false, false, false);
        // Only the upload message is set; the download message is passed as null.
        service.setUploadRegUserMsg(null, msg);
        addSyncLog(service, opName, msg, success);
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("msg", msg);
        return result;
    }

    /** POSTs the users as JSON, signed like the other cloud requests (client id, secret, timestamp). */
    private static String upload(List<CloudUserInfo> users, boolean isTest) throws Exception {
        long t = System.currentTimeMillis();
        // The signature is TransferUtil.sha1 of client id, client secret and the same millisecond
        // timestamp put in the URL, so both come from the one value t.
        String url = NextCloud.CLOUD_URL + UPLOAD_PATH + "?client_id=" + URLEncoder.encode(NextCloud.CLIENT_ID, "utf-8")
                + "&timestamp=" + t + "&is_test=" + isTest
                + "&signiture=" + TransferUtil.sha1(NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + t);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(users), StandardCharsets.UTF_8)).build();
        // The body is returned whatever the HTTP status; the status is only logged and the caller
        // decides from errcode.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        logger.info("UpdateLicGroupUser: upload of {} users answered {}", users.size(), response.statusCode());
        return response.body();
    }

    private static void markUploaded(List<CloudUserInfo> users) {
        // Only users with is_delete 0 are marked, matched by uid against the fuid of each row's
        // user.
        Set<Long> uids = users.stream().filter(u -> u.getIs_delete() == 0).map(CloudUserInfo::getUid).collect(Collectors.toSet());
        DynamicObject[] rows = BusinessDataServiceHelper.load("lic_userlicensegroup", "syncstatus",
                new QFilter[] {new QFilter("syncstatus", "=", "2"), new QFilter("user.fuid", "in", uids)});
        for (DynamicObject row : rows) {
            row.set("syncstatus", "1");
        }
        SaveServiceHelper.save(rows);
    }

    private static void addSyncLog(ILicenseService service, String opName, String msg, boolean success) {
        LicenseSyncLog log = new LicenseSyncLog();
        log.setPkId(DB.genGlobalLongId());
        log.setOperation("uploadRegUser");
        log.setDescription(msg);
        log.setSuccess(success);
        LicenseSyncDetailLog detail = new LicenseSyncDetailLog();
        detail.setLogType("1");
        detail.setOperation(opName);
        detail.setDescription(msg);
        // The detail carries a reason only on failure, where it repeats the message.
        detail.setReason(success ? null : msg);
        detail.setSuccess(success);
        log.getLogs().add(detail);
        service.addLicSyncLog(log);
    }
}
