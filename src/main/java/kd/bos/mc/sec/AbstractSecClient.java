/*
 * Base for clients that sync development resources of one environment. The constructor rejects
 * setups where the app store and static resource machines differ or where the deployment kind is
 * unsupported, so no instance exists for such a setup. Subclasses supply directory and file
 * listing, config parsing and the global env file, while the base gives a per-environment local
 * temp directory.
 */
package kd.bos.mc.sec;

import java.io.File;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.NginxUtils;

public abstract class AbstractSecClient implements Operation, SecValidate {
    private static final String LOCAL_TEMP_DIR = "temp-sec";
    protected final SecSyncParams secSyncParams;

    public AbstractSecClient(SecSyncParams secSyncParams) {
        this.secSyncParams = secSyncParams;
        // 校验
        if (!this.sameSource()) {
            throw new KDException(ResManager.loadKDString("静态资源机器应用仓库机器不在同一机器上.", "AbstractSecClient_0", "bos-mc-core", new Object[0]));
        }

        if (!this.supportServer()) {
            throw new RuntimeException(ResManager.loadKDString("暂不支持应用仓库为nginx服务和windows的情况下使用此功能.", "AbstractSecClient_1", "bos-mc-core", new Object[0]));
        }
    }

    /**
     * 遍历当前env-id下的所有文件夹
     *
     * @param directories 文件夹集合
     * @return 所有文件夹集合
     */
    public abstract List<String> grepDirectories(List<String> directories);

    /**
     * 遍历当前env-id下的所有文件
     *
     * @param files 文件集合
     * @return 所有文件集合
     */
    public abstract List<String> grepFiles(List<String> files);

    /**
     * 解析csp配置参数
     *
     * @param responseConfig 响应配置
     */
    public abstract Map<String, String> grepLibsConfigs(File responseConfig);

    /**
     * 获取全局的环境配置
     */
    public abstract File getSetAppEnv();

    public File getTempDir() {
        // The path is relative to the working directory, for example envId 42 gives temp-sec/42;
        // the mkdirs result is not checked.
        String path = LOCAL_TEMP_DIR + File.separator + this.secSyncParams.getEnvId();
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    @Override
    public boolean sameSource() {
        // Compares the two IP strings exactly, so the same host written differently counts as
        // different.
        return this.secSyncParams.getAppStore().getIp().equals(this.secSyncParams.getStaticResource().getIp());
    }

    @Override
    public boolean supportServer() {
        return !NginxUtils.isDeployNginxServer(this.secSyncParams.getEnvId())
                && !SelfParamsHelper.getInstance().getPatchWarehousePath().startsWith("file://");
    }
}
