/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.context;

/** The request context of the current thread, inherited by the threads it starts. */
public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private String tenantId;
    private String accountId;
    private String userId;
    private String api3rdAppId;

    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        CURRENT.set(rc);
        return rc;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** The thread's context, made (empty) when it has none. */
    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        return rc == null ? create() : rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Id of the open platform's third-party app the request came through; null for other requests. */
    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }
}
