package kd.bos.mc.sec;

import kd.bos.mc.core.starter.MCStarter;
import kd.bos.mc.sec.manager.ResourceScannerManager;

/**
 * Started by MCAppStarter: syncs again, in the background, the development resources of every
 * environment synced before. No form is open then, so the steps show nothing.
 */
public class ResourceScannerStarter implements MCStarter {
    @Override
    public void start() {
        ResourceScannerManager.start(envId -> new FormResourceScanner(envId).scan(new SilentHook()));
    }

    private static class SilentHook implements FormResourceScanner.ViewHook {
        @Override
        public void beforeScanAppStore() {
        }

        @Override
        public void beforeScanStaticResource() {
        }

        @Override
        public void beforeScanSetAppEnvFile() {
        }

        @Override
        public void beforeUploadProfile() {
        }

        @Override
        public void afterUploadProfile() {
        }

        @Override
        public void close() {
        }
    }
}
