/*
 * Sets JVM-wide system properties at startup: it enables threaded publish deployment and chooses
 * the cap on attachment upload size.
 */
package kd.bos.mc.core.starter;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.support.FunctionController;
import kd.bos.mc.filter.FileSizeFilter;

/**
 * 用于给集群环境设置自定义参数的启动器
 *
 */
public class CustomPropStarter implements MCStarter {
  @Override
  public void start() {
    setDefaultProp();
  }

  public static void setDefaultProp() {
    setUploadMaxFileSize();
    setThreadDeploy();
  }


  private static void setThreadDeploy() {
    System.setProperty("deploy.publish.thread", "true");
  }

  private static void setUploadMaxFileSize() {
    // Chooses 2147483647 (Integer.MAX_VALUE) when lightweight deployment is on or the size limit
    // is not supported, otherwise 4294967295 (2^32 − 1).
    System.setProperty(FileSizeFilter.MAX_FILE_SIZE, limitSize() ? "2147483647" : "4294967295");
  }

  private static boolean limitSize() {
    return CommonUtils.isLightWeightDeploy() || !FunctionController.supportMaxFileSizeLimit();
  }

}
