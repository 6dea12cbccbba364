package kd.bos.mc.core.env.version;

import java.io.Serializable;

/** A tenant of the cluster a version record was exported from. */
public class TenantInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String number;
  private final String name;

  public TenantInfo(String number, String name) {
    this.number = number;
    this.name = name;
  }

  public String getNumber() {
    return number;
  }

  public String getName() {
    return name;
  }
}
