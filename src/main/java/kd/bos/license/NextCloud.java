package kd.bos.license;

/**
 * The cloud account service (sign-in, activation codes, registered users). Its address and client
 * credentials come from the settings cloud.url, cloud.client.id and cloud.client.secret; the address
 * is used as the prefix of paths such as "clouderp/account/vcode", so it always ends with '/'.
 */
public class NextCloud {

    public static final String CLOUD_URL = withSlash(System.getProperty("cloud.url", ""));
    public static final String CLIENT_ID = System.getProperty("cloud.client.id", "");
    public static final String CLIENT_SECRET = System.getProperty("cloud.client.secret", "");

    private static String withSlash(String url) {
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }
}
