/*
 * Runs one development-resource sync for an environment under a distributed lock. A fresh
 * ResourceCharacterScanner is driven through app store, static resources, env file and profile
 * upload, with a ViewHook called before each step. Only after all steps succeed does
 * SecResourceConfig record the update time and base URL. DefaultHook maps the steps to a form
 * progress bar at 10, 30, 80, 90 and 100 and hides it on close.
 */
package kd.bos.mc.sec;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.sec.manager.ResourceScannerManager;
import kd.bos.mc.sec.manager.SecResourceConfig;

import org.slf4j.Logger;

public class FormResourceScanner {
    private static final Logger logger = LoggerBuilder.getLogger(FormResourceScanner.class);
    /**
     * Created anew by each scan call and kept afterwards, so getSecBaseUrl needs a prior scan;
     * before that this is null.
     */
    private ResourceCharacterScanner scanner;
    private final SecResourceConfig config;
    private final long envId;

    public FormResourceScanner(long envId) {
        this.envId = envId;
        this.config = new SecResourceConfig(envId);
    }

    public void scan(ViewHook hook) {
        // Try-with-resources releases the lock whether tryLock fails, the scan throws or it
        // completes.
        try (DLock lock = ResourceScannerManager.getLock(envId);) {
            // tryLock does not wait, so a second sync for the same environment fails at once
            // instead of queuing.
            if (!lock.tryLock()) {
                throw new KDException(ResManager.loadKDString("当前集群正在执行同步开发资源操作，请勿重复执行",
                        "FormResourceScanner_0", "bos-mc-core", new Object[0]));
            }
            this.scanner = new ResourceCharacterScanner(this.envId);
            this.doScan(hook);
        }
    }

    private void doScan(ViewHook hook) {
        try {
            // 应用仓库部分
            hook.beforeScanAppStore();
            // setEnv runs before any scan step, which relies on the environment being prepared.
            scanner.setEnv();
            scanner.scanAppStore();
            // 静态资源部分
            hook.beforeScanStaticResource();
            scanner.scanStaticResource();
            // 注入部分
            hook.beforeScanSetAppEnvFile();
            scanner.scanSetAppEnvFile();
            // 上传资源描述文件
            hook.beforeUploadProfile();
            scanner.uploadProfile();
            hook.afterUploadProfile();
            // 更新配置
            this.config.updateLastUpdateTime();
            this.config.updateBaseUrl(scanner.getSecBaseUrl());
        } catch (Exception e) {
            logger.error("sync resource error.", e);
            // Only the message is kept in the rethrown KDException; the full stack trace goes to
            // the log.
            throw new KDException(e.getMessage());
        } finally {
            // Runs on success and failure, so the loading indicator is hidden even when a step
            // throws.
            this.scanner.close();
            hook.close();
        }
    }

    public String getSecBaseUrl() {
        return this.scanner.getSecBaseUrl();
    }

    public static DefaultHook defaultHook(IFormView view) {
        return new DefaultHook(view);
    }

    /**
     * ViewHook backed by a form view; percentages rise with each step, and close hides the loading
     * mask.
     */
    public static class DefaultHook implements ViewHook {
        private final IFormView view;

        public DefaultHook(IFormView view) {
            this.view = view;
        }

        public IFormView getView() {
            return view;
        }

        @Override
        public void beforeScanAppStore() {
            this.getView().showProgressLoading(new LocaleString(
                    ResManager.loadKDString("正在同步应用仓库资源信息 ...", "FormResourceScanner_1", "bos-mc-core", new Object[0])), 10);
        }

        @Override
        public void beforeScanStaticResource() {
            this.getView().showProgressLoading(
                    new LocaleString(ResManager.loadKDString("正在同步静态资源信息 ...", "FormResourceScanner_2", "bos-mc-core", new Object[0])),
                    30);
        }

        @Override
        public void beforeScanSetAppEnvFile() {
            this.getView()
                    .showProgressLoading(new LocaleString(
                            ResManager.loadKDString("正在同步环境配置信息 ...", "FormResourceScanner_3", "bos-mc-core", new Object[0])), 80);
        }

        @Override
        public void beforeUploadProfile() {
            this.getView().showProgressLoading(new LocaleString(
                    ResManager.loadKDString("正在上传同步描述文件 ...", "FormResourceScanner_4", "bos-mc-core", new Object[0])), 90);
        }

        @Override
        public void afterUploadProfile() {
            this.getView().showProgressLoading(new LocaleString(
                    ResManager.loadKDString("同步开发资源信息成功", "FormResourceScanner_5", "bos-mc-core", new Object[0])), 100);
        }

        @Override
        public void close() {
            this.getView().hideLoading();
        }
    }

    /**
     * Callbacks are invoked in declaration order during a scan, with close last in every case.
     */
    interface ViewHook {
        /**
         * 扫描应用仓库资源之前
         */
        void beforeScanAppStore();

        /**
         * 扫描静态资源之前
         */
        void beforeScanStaticResource();

        /**
         * 扫描注入文件之前
         */
        void beforeScanSetAppEnvFile();

        /**
         * 上传描述文件之前
         */
        void beforeUploadProfile();

        /**
         * 上传描述文件之后
         */
        void afterUploadProfile();

        /**
         * 关闭
         */
        void close();
    }
}
