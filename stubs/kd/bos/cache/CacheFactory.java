/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-process caches by region: a key's entries are dropped once their timeout has passed. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new RegionCache());
    }

    private static final class RegionCache implements DistributeSessionlessCache {
        private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();
        private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

        @Override
        public Map<String, String> getAll(String key) {
            Long deadline = deadlines.get(key);
            if (deadline == null || System.currentTimeMillis() >= deadline) {
                values.remove(key);
                deadlines.remove(key);
                return new HashMap<>();
            }
            return new HashMap<>(values.get(key));
        }

        @Override
        public void put(String key, Map<String, String> map, int timeoutSeconds) {
            Map<String, String> merged = new HashMap<>(getAll(key));
            merged.putAll(map);
            values.put(key, merged);
            deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }
    }
}
