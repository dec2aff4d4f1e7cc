// Stand-in for outside servers, on loopback: the cloud account service that sends and checks activation codes
// (the code is logged as the SMS would carry it); every other request, each licence request included, is refused.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StandInServer {
    private static final Log logger = LogFactory.getLog(StandInServer.class);
    private static final int RESEND_IN = 60;
    private final HttpServer server;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the given port (0: a free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** The base address, e.g. http://127.0.0.1:8090 (no trailing slash). */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Points the settings cloud.url and mc.server.url at this server. */
    public StandInServer useAsSettings() {
        System.setProperty("cloud.url", url() + "/");
        System.setProperty("mc.server.url", url());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String phone = q.get("phone");
        Map<String, Object> answer = new HashMap<>();
        int status = 200;
        if (path.equals("/clouderp/account/vcode") && phone != null) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            logger.info("SMS to {}: your activation code is {}", phone, code);
            answer.put("errcode", 0);
            answer.put("resend_in", RESEND_IN);
        } else if (path.equals("/clouderp/account/vcode/verifying") && phone != null) {
            String vcode = q.get("vcode");
            boolean ok = vcode != null && codes.remove(phone, vcode);
            answer.put("errcode", ok ? 0 : 1);
            answer.put("description", ok ? "ok" : "wrong or used activation code");
        } else {
            status = path.startsWith("/clouderp/account/vcode") ? 400 : 403;
            answer.put("errcode", status);
            answer.put("errorcode", status);
            answer.put("success", false);
            answer.put("description", status == 400 ? "phone missing" : "refused: this stand-in grants no licences");
            logger.info("refused {} {}", ex.getRequestMethod(), path);
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
