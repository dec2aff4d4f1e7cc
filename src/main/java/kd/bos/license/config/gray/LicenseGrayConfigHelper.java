package kd.bos.license.config.gray;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.util.EncryptUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseGrayConfigHelper {

    private static final Log logger = LogFactory.getLog(LicenseGrayConfigHelper.class);

    /** Name of the product key that signs gray control files. */
    private static final String GRAY_CONTROL_KEY = "LicenseGrayControlPublicKey";

    /** The gray licence configuration (t_lic_grayconfig) as key -> value. */
    public static Map<String, String> getLicenseGrayConfigImpl() throws Exception {
        return DB.query(DBRoute.base, "SELECT fkey, fvalue FROM t_lic_grayconfig ORDER BY fkey", new Object[0], rs -> {
            Map<String, String> res = new LinkedHashMap<>();
            while (rs.next()) {
                res.put(rs.getString(1), rs.getString(2));
            }
            return res;
        });
    }

    /**
     * A gray control file is taken only once its signature verifies with the product's key. This
     * build carries no such key (and no reader of the signed format), so every file fails and
     * nothing is stored.
     */
    public static LicenseConfigParseResult parseLicenseGrayControlFile(String file) {
        if (StringUtils.isBlank(file)) {
            return new LicenseConfigParseResult(false, ResManager.loadKDString("灰度控制文件为空。",
                    "LicenseGrayConfigHelper_0", "bos-mservice-license"));
        }
        String key = EncryptUtil.getKey(GRAY_CONTROL_KEY);
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile: verification key present={}", StringUtils.isNotBlank(key));
        if (StringUtils.isBlank(key)) {
            return new LicenseConfigParseResult(false, ResManager.loadKDString("缺少校验灰度控制文件签名的密钥，文件未导入。",
                    "LicenseGrayConfigHelper_1", "bos-mservice-license"));
        }
        return new LicenseConfigParseResult(false, ResManager.loadKDString("灰度控制文件签名校验失败，文件未导入。",
                "LicenseGrayConfigHelper_2", "bos-mservice-license"));
    }
}
