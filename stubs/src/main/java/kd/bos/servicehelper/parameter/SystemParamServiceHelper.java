// Stand-in for the platform: system parameters, read through the ORM from the host's parameter tables; values are JSON text.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    /** The public parameter's value, or null when it is not set. */
    public static Object loadPublicParameterFromCache(String key) {
        DynamicObject p = BusinessDataServiceHelper.loadSingleFromCache("bos_publicparameter", "key,value", new QFilter[]{new QFilter("key", "=", key)});
        return p == null ? null : parse(p.getString("value"));
    }

    /** Key -> value of the parameters of the given app, view type, org and account book. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        QFilter f = new QFilter("appid", "=", param.getAppId()).and("viewtype", "=", param.getViewType())
                .and("orgid", "=", param.getOrgId()).and("actbookid", "=", param.getActBookId());
        Map<String, Object> res = new HashMap<>();
        for (DynamicObject p : BusinessDataServiceHelper.load("bos_appparameter", "key,value", new QFilter[]{f})) {
            res.put(p.getString("key"), parse(p.getString("value")));
        }
        return res;
    }

    private static Object parse(String json) {
        return json == null ? null : plain(JSON.parse(json));
    }

    /** JSON objects and arrays as HashMap and ArrayList, as callers cast them. */
    private static Object plain(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
