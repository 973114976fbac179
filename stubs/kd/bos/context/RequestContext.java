/* Stand-in for the platform: the current thread's request context, set up by the host. */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);

    private String tenantId;

    private String accountId;

    private long userId;

    private String userName;

    private String userAgent;

    /** Called by the host: sets the current thread's context. */
    public static RequestContext create(String tenantId, String accountId, long userId, String userName, String userAgent) {
        RequestContext ctx = current.get();
        ctx.tenantId = tenantId;
        ctx.accountId = accountId;
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.userAgent = userAgent;
        return ctx;
    }

    public static RequestContext get() {
        return current.get();
    }

    public static RequestContext getOrCreate() {
        return current.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
