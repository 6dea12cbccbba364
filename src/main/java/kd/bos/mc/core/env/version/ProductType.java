/*
 * Defines the short type codes for versions and patches and groups them into lists that callers
 * test membership against; the full supported list holds all eight codes.
 */
package kd.bos.mc.core.env.version;

import java.util.Arrays;
import java.util.List;

public class ProductType {
  public final static String V = "v";
  public final static String R = "r";
  public final static String P = "p";
  public final static String EME = "eme";
  public final static String CP = "cp";
  public final static String PTC = "ptc";
  public final static String THIRD = "third";
  public final static String LANG = "lang";

  /**
   * Arrays.asList gives fixed-size lists, so adding or removing entries throws at runtime.
   */
  public final static List<String> SUPPORT_WHOLE_SEP_PATCH_TYPE = Arrays.asList(V, R, P, EME, LANG);

  public final static List<String> NEED_CHECK_BACK_RECORD_TYPE = Arrays.asList(EME, CP, PTC, P);

  public final static List<String> SUPPORT_PATCH_TYPE = Arrays.asList(V, R, P, EME, LANG, CP, THIRD, PTC);

}
