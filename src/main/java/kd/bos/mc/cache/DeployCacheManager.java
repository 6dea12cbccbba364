/*
 * A static ConcurrentHashMap shared by every thread of the process; clearCache removes all its
 * entries at once.
 */
package kd.bos.mc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发布缓存：发布前清空，发布时按需重新加载
 */
public class DeployCacheManager {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void clearCache() {
        CACHE.clear();
    }
}
