/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.framework.lifecycle.appstart;

import kd.bos.mc.core.starter.MCAppStarter;

/** Does the host's part of a start: calls the plug-in's AppStarter. */
public class HostLauncher {
    public static void main(String[] args) {
        AppStarter starter = new MCAppStarter();
        starter.start();
    }
}
