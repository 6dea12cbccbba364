/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.cache;

import java.util.Map;

/** A cache region shared by all sessions; entries of a key are a string map kept for a timeout in seconds. */
public interface DistributeSessionlessCache {
    Map<String, String> getAll(String key);

    void put(String key, Map<String, String> values, int timeoutSeconds);
}
