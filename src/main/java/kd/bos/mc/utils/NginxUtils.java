package kd.bos.mc.utils;

/**
 * Facts about environments whose app store is served by an nginx server.
 */
public class NginxUtils {
    /** Advanced config key of an environment: true when its app store is an nginx server. */
    public static final String KEY_DEPLOY_NGINX_SERVER = "mc.appstore.nginx";

    private NginxUtils() {
    }

    public static boolean isDeployNginxServer(long envId) {
        return Boolean.parseBoolean(new AdvanceConfigHelper(envId).getConfig(KEY_DEPLOY_NGINX_SERVER, "false"));
    }
}
