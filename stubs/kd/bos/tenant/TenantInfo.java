/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.tenant;

public class TenantInfo {
    private String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
