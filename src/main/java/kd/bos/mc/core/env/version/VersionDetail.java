package kd.bos.mc.core.env.version;

import java.io.Serializable;

/** One installed version or patch of a product: its kind (a ProductType code), version and display name. */
public class VersionDetail implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String type;
  private final String version;
  private final String displayName;

  public VersionDetail(String type, String version, String displayName) {
    this.type = type;
    this.version = version;
    this.displayName = displayName;
  }

  public String getType() {
    return type;
  }

  public String getVersion() {
    return version;
  }

  public String getDisplayName() {
    return displayName;
  }
}
