/*
 * Encrypts and decrypts licence configuration text with AES-GCM, using a Base64 key that
 * EncryptUtil looks up by name. It also reads the stored licences into a nested map. Both crypto
 * methods build their Cipher through cipher(), which throws KDBizException when the key is blank.
 * Other failures are wrapped in a KDBizException that carries the cause message, and an existing
 * KDBizException passes through unchanged. The encrypted form is Base64 of a 12-byte IV followed
 * by the cipher text and its tag, so decryption splits the bytes at offset 12.
 */
package kd.bos.license.config;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.license.util.EncryptUtil;

/** The licence configuration: its encryption (with the product's licence-config key) and its content. */
public class LicenseConfigHelper {

    /**
     * Name under which EncryptUtil.getKey finds the key. The stored key text must be Base64 of 16,
     * 24 or 32 bytes for AES to accept it.
     */
    private static final String CONFIG_KEY = "LicenseConfigKey";

    /** Encrypts with the licence-config key (AES-GCM, Base64 of IV + cipher text); refuses without the key. */
    public static String StringToEncryString(String plaintext) {
        try {
            // A fresh 12-byte random IV on every call, because GCM must not reuse an IV with the
            // same key. As a result the same plaintext encrypts to different text each time.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            // Worked example: 10 plaintext bytes give 10 cipher bytes plus a 16-byte tag, and with
            // the 12-byte IV that makes 38 bytes, which Base64 turns into 52 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("许可配置加密失败：%s", "LicenseConfigHelper_1",
                    "bos-mservice-license", e.getMessage()));
        }
    }

    /** Decrypts what StringToEncryString made; refuses without the key or when the text was not made with it. */
    public static String EncryStringToString(String ciphertext) {
        try {
            byte[] all = Base64.getDecoder().decode(ciphertext);
            // The first 12 bytes are the IV that StringToEncryString wrote in front. Input that is
            // too short or altered makes doFinal or the offsets fail, and that failure surfaces as
            // the decryption KDBizException.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 12));
            // Decrypts from offset 12 to the end. The GCM tag check inside doFinal rejects text
            // that was altered or made with another key.
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("许可配置解密失败：%s", "LicenseConfigHelper_2",
                    "bos-mservice-license", e.getMessage()));
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        String key = EncryptUtil.getKey(CONFIG_KEY);
        if (StringUtils.isBlank(key)) {
            throw new KDBizException(ResManager.loadKDString("缺少许可配置密钥，无法加解密许可配置。", "LicenseConfigHelper_0",
                    "bos-mservice-license"));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit authentication tag. The key text is decoded from Base64 again on every call.
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * The configuration the stored licences hold, by product instance code: product version, active
     * and expiry date, and the licence groups with their purchased counts and periods. Empty without
     * stored licences.
     */
    public static Object getLicenseConfigImpl() {
        // The LEFT JOINs keep licences that have no detail rows and details that have no group.
        // Ordering by product instance code and then group number fixes the order of entries in
        // the LinkedHashMaps.
        String sql = "SELECT l.fprodinstcode, l.fproductversion, l.factivedate, l.fexpdate, g.fnumber, ld.ftotalcount,"
                + " ld.fbegindate, ld.fenddate FROM t_lic_license l LEFT JOIN t_lic_licensedetail ld ON ld.fid = l.fid"
                + " LEFT JOIN t_lic_group g ON g.fid = ld.fgroupid ORDER BY l.fprodinstcode, g.fnumber";
        return DB.query(DBRoute.base, sql, new Object[0], rs -> {
            Map<String, Map<String, Object>> config = new LinkedHashMap<>();
            while (rs.next()) {
                // One map per product instance code. A licence with several detail rows appears on
                // several rows, so its version and dates are put again for each row and the last
                // row's values remain. For example, licence A holding groups G1 and G2 yields two
                // rows and ends with groups {G1, G2}.
                Map<String, Object> license = config.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<>());
                license.put("productVersion", rs.getString(2));
                license.put("activeDate", rs.getTimestamp(3));
                license.put("expDate", rs.getTimestamp(4));
                @SuppressWarnings("unchecked")
                Map<String, Object> groups = (Map<String, Object>) license.computeIfAbsent("groups", k -> new LinkedHashMap<>());
                // A null group number comes from a LEFT JOIN with no matching detail or group, and
                // such rows add no group entry.
                if (rs.getString(5) != null) {
                    Map<String, Object> group = new LinkedHashMap<>();
                    // JDBC getInt gives 0 for a SQL NULL count. A group number repeated under the
                    // same code overwrites the earlier entry.
                    group.put("totalCount", rs.getInt(6));
                    group.put("beginDate", rs.getTimestamp(7));
                    group.put("endDate", rs.getTimestamp(8));
                    groups.put(rs.getString(5), group);
                }
            }
            return config;
        });
    }
}
