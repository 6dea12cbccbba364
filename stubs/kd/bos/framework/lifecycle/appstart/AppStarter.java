/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.framework.lifecycle.appstart;

/** What the host calls when the application starts. */
public interface AppStarter {
    void start();
}
