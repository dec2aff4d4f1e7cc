/*
 * Sends JSON POST requests to the management centre, whose base URL comes from the system property
 * mc.server.url: one asks it to update the tenant's licence, the other fetches the licence file.
 * Each public method builds a small parameter map with the tenant id from the request context and
 * hands it, with a path, to post. post rejects a blank URL with a KDBizException, sends the map as
 * UTF-8 JSON over one shared client, logs the status code and returns the body.
 */
package kd.bos.license.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Requests to the management centre (setting mc.server.url) about the tenant's licence file. */
public class LicenseMCApiUtil {

    private static final Log logger = LogFactory.getLog(LicenseMCApiUtil.class);
    /**
     * One client is built once and reused by every request; its 10-second limit covers only
     * opening the connection, while each request sets its own 30-second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Asks the management centre to update the tenant's licence (tenant and cluster); answers its body. */
    public static String notifyMcUpdateLicFile() throws Exception {
        Map<String, String> param = new HashMap<>(2);
        param.put("tenantId", RequestContext.get().getTenantId());
        // The cluster name is read from the system property clusterName at call time and is null
        // when that property is unset.
        param.put("envNumber", System.getProperty("clusterName"));
        return post("/kapi/app/mc/updateLicensefromEASCloud", param);
    }

    /** Fetches the tenant's licence file from the management centre; answers its body. */
    public static String getLicFileFromMc() throws Exception {
        Map<String, String> param = new HashMap<>(1);
        param.put("tenantId", RequestContext.get().getTenantId());
        return post("/kapi/app/mc/getlicensebytenantid", param);
    }

    private static String post(String path, Map<String, String> param) throws Exception {
        String mcServer = System.getProperty("mc.server.url");
        if (StringUtils.isBlank(mcServer)) {
            throw new KDBizException(ResManager.loadKDString("未配置管理中心地址(mc.server.url)。", "LicenseMCApiUtil_0",
                    "bos-mservice-license"));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(mcServer + path)).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(param), StandardCharsets.UTF_8)).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        // The status is only logged; the body is returned whatever the status, so callers must
        // read it to tell success from failure.
        logger.info("LicenseMCApiUtil: {} answered {}", path, response.statusCode());
        return response.body();
    }
}
