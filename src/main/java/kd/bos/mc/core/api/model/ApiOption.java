package kd.bos.mc.core.api.model;

/**
 * What a call to a data center's platform service needs: the cluster's service address, the
 * tenant alias sent as a header and the data center (account) id.
 */
public interface ApiOption {

    String mserviceUrl();

    String tenantAlias();

    long getId();

    /**
     * Rejects an option whose service address or tenant alias is empty.
     */
    default void paramsCheck() {
        if (mserviceUrl() == null || mserviceUrl().isEmpty() || tenantAlias() == null || tenantAlias().isEmpty()) {
            throw new IllegalArgumentException(String.format("mserviceUrl or tenantAlias is empty (dataCenterId=%s)", getId()));
        }
    }
}
