// Stand-in for the host platform's instance info: the cluster name comes from the
// "clusterName" setting.
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName", "cosmic");
    }
}
