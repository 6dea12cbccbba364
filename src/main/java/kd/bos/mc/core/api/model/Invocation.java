package kd.bos.mc.core.api.model;

import kd.bos.mc.core.auth.Identity;

/**
 * One data center's call target: the service address of its cluster, its tenant's alias, its id
 * and, once fetched, the access token sent with each call.
 */
public class Invocation implements ApiOption, Identity {
    private final String mserviceUrl;
    private final String tenantAlias;
    private final long dataCenterId;
    private String accessToken;

    public Invocation(String mserviceUrl, String tenantAlias, long dataCenterId) {
        this.mserviceUrl = mserviceUrl;
        this.tenantAlias = tenantAlias;
        this.dataCenterId = dataCenterId;
    }

    public String getMserviceUrl() {
        return mserviceUrl;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String mserviceUrl() {
        return mserviceUrl;
    }

    @Override
    public String tenantAlias() {
        return tenantAlias;
    }

    @Override
    public long getId() {
        return dataCenterId;
    }

    /**
     * Fetches a token for this data center from its cluster's upgrade login.
     */
    @Override
    public String getAuth() {
        return getAuth(this);
    }

    /**
     * The token is left out, so the text can go into logs and error messages.
     */
    @Override
    public String toString() {
        return "Invocation{mserviceUrl=" + mserviceUrl + ", tenantAlias=" + tenantAlias + ", dataCenterId=" + dataCenterId + "}";
    }
}
