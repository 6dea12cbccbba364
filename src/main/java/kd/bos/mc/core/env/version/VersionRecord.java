/*
 * Serializable holder for one exported version snapshot of a cluster: its tenants, domain URL,
 * timestamps and version details grouped by key. Only the uuid and the version string are fixed at
 * construction. Every other field is filled through setters and stays null or zero until set.
 */
package kd.bos.mc.core.env.version;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VersionRecord implements Serializable {
  /**
   * Keeping this constant lets records serialized earlier still deserialize after the class
   * changes; altering it makes them fail.
   */
  private static final long serialVersionUID = 9183174200356623093L;
  private final String uuid;
  private long exportTime;
  private final String ver;
  private String clusterNumber;
  private String clusterName;
  private List<TenantInfo> tenantList;
  private long createTime;
  private String domainUrl;
  private Map<String, List<VersionDetail>> versionDetails;


  public VersionRecord(String ver) {
    // Each instance gets a fresh random UUID, so two records built from the same version string
    // still differ by uuid.
    this.uuid = UUID.randomUUID().toString();
    this.ver = ver;
  }

  public String getUuid() {
    return uuid;
  }

  public long getExportTime() {
    return exportTime;
  }

  public void setExportTime(long exportTime) {
    this.exportTime = exportTime;
  }

  public String getVer() {
    return ver;
  }

  public String getClusterNumber() {
    return clusterNumber;
  }

  public void setClusterNumber(String clusterNumber) {
    this.clusterNumber = clusterNumber;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }


  public List<TenantInfo> getTenantList() {
    return tenantList;
  }

  public void setTenantList(List<TenantInfo> tenantList) {
    this.tenantList = tenantList;
  }

  public long getCreateTime() {
    return createTime;
  }

  public void setCreateTime(long createTime) {
    this.createTime = createTime;
  }

  public String getDomainUrl() {
    return domainUrl;
  }

  public void setDomainUrl(String domainUrl) {
    this.domainUrl = domainUrl;
  }

  /**
   * Returns the stored map itself, so changes the caller makes show up in this record.
   */
  public Map<String, List<VersionDetail>> getVersionDetails() {
    return versionDetails;
  }

  public void setVersionDetails(Map<String, List<VersionDetail>> versionDetails) {
    this.versionDetails = versionDetails;
  }

}
