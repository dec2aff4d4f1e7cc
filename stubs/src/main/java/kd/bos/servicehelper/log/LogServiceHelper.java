// Stand-in for the platform: the operation log; each entry is recorded as a log line (JSON).
package kd.bos.servicehelper.log;

import com.alibaba.fastjson.JSON;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceHelper {
    private static final Log logger = LogFactory.getLog(LogServiceHelper.class);

    public static void addLog(AppLogInfo info) {
        logger.info("app log: {}", JSON.toJSONString(info));
    }
}
