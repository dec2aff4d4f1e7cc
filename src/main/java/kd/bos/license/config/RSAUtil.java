/*
 * Static helpers for an MD5 hex checksum and for SHA256withRSA signing and verification over UTF-8
 * text. sign and verify decode the key, and verify also decodes the signature, from Base64 on each
 * call. Any parsing or crypto exception propagates to the caller.
 */
package kd.bos.license.config;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/** Checksums and RSA signatures; keys (PKCS#8 private, X.509 public) and signatures are Base64 text. */
public class RSAUtil {

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMD5Checksum(String data) throws Exception {
        // The MD5 digest is 16 bytes, so the result is always 32 lowercase hex characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String sign(String data, String privateKey) throws Exception {
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initSign(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * A signature that does not match returns false, while undecodable Base64 or an unusable key
     * throws instead.
     */
    public static boolean verify(String data, String publicKey, String sign) throws Exception {
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getDecoder().decode(sign));
    }
}
