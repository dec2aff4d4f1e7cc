// Stand-in for the platform: the request context of the current thread (user, org, account, tenant, language).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::fromSettings);
    private long currUserId;
    private long orgId;
    private String accountId;
    private String tenantId;
    private Lang lang;
    private String client;
    private String loginIP;

    /** A context from the settings ctx.userId, ctx.orgId, ctx.accountId, ctx.tenantId, ctx.lang. */
    private static RequestContext fromSettings() {
        RequestContext c = new RequestContext();
        c.currUserId = Long.parseLong(System.getProperty("ctx.userId", "1"));
        c.orgId = Long.parseLong(System.getProperty("ctx.orgId", "100000"));
        c.accountId = System.getProperty("ctx.accountId", "1");
        c.tenantId = System.getProperty("ctx.tenantId", "tenant");
        c.lang = Lang.valueOf(System.getProperty("ctx.lang", "zh_CN"));
        c.client = System.getProperty("ctx.client", "web");
        c.loginIP = System.getProperty("ctx.loginIP", "127.0.0.1");
        return c;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes a copy of the given context the current thread's context. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx.copy());
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.lang = lang;
        c.client = client;
        c.loginIP = loginIP;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
