// Stand-in for the platform: the host's start. Boots the database and the request context from the settings, optionally
// the stand-in server (setting standin.port, 0 = a free port), then answers one JSON request a line on standard input,
// e.g. {"service":"ILicenseService","method":"getProductVersion","args":[]}, with one JSON line: the result (for a
// method without one, its arguments as the call left them) or {"error":...}.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.service.ServiceFactory;
import kd.bos.threads.ThreadPools;

public class HostMain {
    public static void main(String[] args) throws Exception {
        DB.connect().close();
        String port = System.getProperty("standin.port", "").trim();
        StandInServer server = port.isEmpty() ? null : StandInServer.start(Integer.parseInt(port)).useAsSettings();
        if (server != null) {
            System.err.println("stand-in server at " + server.url());
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    String answer = answer(line);
                    ThreadPools.awaitAll();
                    out.println(answer);
                    ThreadCache.clear();
                }
            }
        } finally {
            if (server != null) {
                server.stop();
            }
        }
        System.exit(0);
    }

    static String answer(String line) {
        try {
            JSONObject req = JSON.parseObject(line);
            String name = req.getString("service");
            Class<?> type;
            try {
                type = Class.forName("kd.bos.license.api." + name);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("unknown service " + name);
            }
            JSONArray args = req.containsKey("args") ? req.getJSONArray("args") : new JSONArray();
            Method method = null;
            Object[] values = null;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(req.getString("method")) && m.getParameterCount() == args.size()) {
                    // Same-arity overloads: the first whose parameter types take the arguments.
                    try {
                        values = convert(args, m.getGenericParameterTypes());
                        method = m;
                        break;
                    } catch (RuntimeException e) {
                        // not this overload
                    }
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("no method " + req.getString("method") + " with " + args.size() + " arguments in " + name);
            }
            Object result = method.invoke(ServiceFactory.getService(type), values);
            // A method without a result answers its arguments as the call left them (a map it filled).
            return JSON.toJSONString(method.getReturnType() == void.class ? values : result,
                    SerializerFeature.WriteNonStringKeyAsString, SerializerFeature.DisableCircularReferenceDetect);
        } catch (InvocationTargetException e) {
            return error(e.getCause());
        } catch (Exception e) {
            return error(e);
        }
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = args.getObject(i, types[i]);
        }
        return values;
    }

    private static String error(Throwable t) {
        return JSON.toJSONString(Collections.singletonMap("error", t.getMessage() == null ? t.toString() : t.getMessage()));
    }
}
