/*
 * Forwards self-upgrade operations to a class located by name when this class is initialised, so
 * the code here compiles without depending on that class. Each method looks up the target's
 * declared method by name and exact parameter types. It then invokes that method with a null
 * receiver, as a static call, and casts the returned object to the expected type. The lookup
 * repeats on every call; only the class reference is kept.
 */
package kd.bos.mc.core.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.reflection.ReflectHelper;

import org.slf4j.Logger;

public class SelfUpgradeController {
  private static final Logger logger = LoggerBuilder.getLogger(SelfUpgradeController.class);

  private static Class<?> target;

  static {
    // If the class cannot be found, the error is only logged and target stays null for all later
    // calls.
    try {
      target = Class.forName("kd.bos.mc.selfupgrade.SelfUpgradeController");
    } catch (ClassNotFoundException e) {
      logger.error("initialize selfUpgradeController error.", e);
    }
  }

  public static long startUpgrade(Map<String, Object> args) {
    Method startUpgrade = ReflectHelper.getDeclaredMethod(target, "startUpgrade", new Class<?>[]{Map.class});
    // Casting the Object result to long unboxes it through Long, so a null result would throw
    // NullPointerException.
    return (long) ReflectHelper.invoke(null, startUpgrade, new Object[]{args});
  }

  public static JSONObject getStatusLog(long updateId) {
    Method getStatusLog = ReflectHelper.getDeclaredMethod(target, "getStatusLog", new Class<?>[]{long.class});
    // The long argument is boxed into the array, and Method.invoke unboxes it to match the
    // long.class parameter.
    return (JSONObject) ReflectHelper.invoke(null, getStatusLog, new Object[]{updateId});
  }

  public static JSONObject getRunningLog() {
    Method getRunningLog = ReflectHelper.getDeclaredMethod(target, "getRunningLog", new Class<?>[]{});
    return (JSONObject) ReflectHelper.invoke(null, getRunningLog, new Object[]{});
  }

  /**
   * Derived from the running log: a null or empty object means no upgrade is running, and any
   * entry means one is.
   */
  public static boolean isUpdating() {
    JSONObject log = getRunningLog();
    return log != null && !log.isEmpty();
  }

  public static JSONArray getSegmentLog(long updateId, String processCode) {
    Method getSegmentLog = ReflectHelper.getDeclaredMethod(target, "getSegmentLog", new Class<?>[]{long.class, String.class});
    return (JSONArray) ReflectHelper.invoke(null, getSegmentLog, new Object[]{updateId, processCode});
  }

  public static JSONArray listDMLog(long updateId) {
    Method listDMLog = ReflectHelper.getDeclaredMethod(target, "listDMLog", new Class<?>[]{long.class});
    return (JSONArray) ReflectHelper.invoke(null, listDMLog, new Object[]{updateId});
  }

  /**
   * start and limit are passed through unchanged; their paging meaning is defined by the target
   * method.
   */
  public static JSONArray listUpgradeRecord(int start, int limit) {
    Method listUpgradeRecord = ReflectHelper.getDeclaredMethod(target, "listUpgradeRecord", new Class<?>[]{int.class, int.class});
    return (JSONArray) ReflectHelper.invoke(null, listUpgradeRecord, new Object[]{start, limit});
  }

  public static int getUpgradeRecordCount() {
    Method getUpgradeRecordCount = ReflectHelper.getDeclaredMethod(target, "getUpgradeRecordCount", new Class<?>[]{});
    // Same unboxing as startUpgrade: a null count would throw NullPointerException.
    return (int) ReflectHelper.invoke(null, getUpgradeRecordCount, new Object[]{});
  }

  public static JSONObject getDMContentLog(long updateId, long taskId) {
    Method getDMContentLog = ReflectHelper.getDeclaredMethod(target, "getDMContentLog", new Class<?>[]{long.class, long.class});
    return (JSONObject) ReflectHelper.invoke(null, getDMContentLog, new Object[]{updateId, taskId});
  }

  public static JSONObject getDMLog(long taskId) {
    Method getDMLog = ReflectHelper.getDeclaredMethod(target, "getDMLog", new Class<?>[]{long.class});
    return (JSONObject) ReflectHelper.invoke(null, getDMLog, new Object[]{taskId});
  }

  public static JSONObject getPatchDescription() {
    Method getPatchDescription = ReflectHelper.getDeclaredMethod(target, "getPatchDescription", new Class<?>[]{});
    return (JSONObject) ReflectHelper.invoke(null, getPatchDescription, new Object[]{});
  }
}
