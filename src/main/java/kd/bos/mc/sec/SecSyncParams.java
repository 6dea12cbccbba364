/*
 * Loads one environment's app store and static resource machines, paths and URL from
 * mc_environment_entity at construction. It also derives a sibling "dev_env" base path and URL by
 * replacing the last segment of the app store path and URL. Path getters turn backslashes into
 * forward slashes on read; the stored values keep their original separators.
 */
package kd.bos.mc.sec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.Machine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class SecSyncParams {
    public static final String BASE_DIR = "dev_env";

    private final long envId;

    private Machine appStore;
    private Machine staticResource;
    private String appStorePath;
    private String appStoreUrl;
    private String staticResourcePath;
    private String secBasePath;
    private String secBaseUrl;

    public SecSyncParams(long envId) {
        this.envId = envId;
        // Construction queries the data store, so each instance reflects the record at that
        // moment.
        this.init();
    }

    public long getEnvId() {
        return envId;
    }

    public String getAppStorePath() {
        return appStorePath.replace("\\", "/");
    }

    public String getAppStoreUrl() {
        return appStoreUrl;
    }

    public String getStaticResourcePath() {
        return staticResourcePath.replace("\\", "/");
    }

    public Machine getAppStore() {
        return appStore;
    }

    public Machine getStaticResource() {
        return staticResource;
    }

    public String getSecBasePath() {
        return secBasePath.replace("\\", "/");
    }

    public String getSecBaseUrl() {
        return secBaseUrl;
    }

    public String getSecWebAppPath() {
        // secBasePath already ends in "/", so "/data/appstore" gives "/data/dev_env/webapp/".
        return secBasePath.replace("\\", "/") + "webapp/";
    }

    public String getAppStoreRelativePath() {
        String appStoreUrl = this.getAppStoreUrl();
        String str = appStoreUrl.replaceAll("http://|https://", StringUtils.getEmpty());

        String[] split = str.split("/");
        if (split.length > 1) {
            split[0] = StringUtils.getEmpty();
            return String.join("/", split);
        } else {
            return "/";
        }
    }

    public String getWebappRelativePath() {
        String prefix = "/";
        String appStoreUrl = this.getAppStoreUrl();
        // The same URL gives ["", "dev_env"] after the replacements, so the prefix is "/dev_env/"
        // and the result "/dev_env/webapp"; with no path the result is "/webapp".
        String str = appStoreUrl.replaceAll("http://|https://", StringUtils.getEmpty());

        String[] split = str.split("/");
        if (split.length > 1) {
            split[0] = StringUtils.getEmpty();
            split[split.length - 1] = SecSyncParams.BASE_DIR;
            prefix = String.join("/", split) + "/";
        }

        return prefix + "webapp";
    }

    /**
     * 初始化环境的基本配置
     *
     */
    private void init() {
        String props = String.join(",", "path", "appstoremachine", "url", "static_rs_machine", "static_rs_path");
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_environment_entity", props,
                new QFilter[]{new QFilter("id", "=", this.envId)});
        DynamicObject appStoreObject = object.getDynamicObject("appstoremachine");
        DynamicObject staticResourceObject = object.getDynamicObject("static_rs_machine");
        this.appStore = new Machine(appStoreObject);
        this.staticResource = new Machine(staticResourceObject);
        this.appStorePath = CommonUtils.getDirPath(object.getString("path"));
        this.appStoreUrl = object.getString("url");
        this.staticResourcePath = CommonUtils.getDirPath(object.getString("static_rs_path"));
        this.secBasePath = this.initBasePath(this.appStorePath);
        this.secBaseUrl = this.initBaseUrl(this.appStoreUrl);
    }

    private String initBasePath(String appStorePath) {
        // split drops trailing empty strings, so a trailing "/" still leaves the last real folder
        // replaced; for example "D:\mc\appstore\" gives "D:/mc/dev_env/".
        String[] split = appStorePath.replaceAll("\\\\", "/").split("/");
        split[split.length - 1] = SecSyncParams.BASE_DIR;
        return String.join("/", split) + "/";
    }

    private String initBaseUrl(String appStoreUrl) {
        String[] split = appStoreUrl.split("/");
        split[split.length - 1] = SecSyncParams.BASE_DIR;
        return String.join("/", split) + "/";
    }
}
