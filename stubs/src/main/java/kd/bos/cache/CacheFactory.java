package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

/** Host stand-in: the cache factory; one in-memory cache per region name. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final ConcurrentHashMap<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final ConcurrentHashMap<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, DistributeSessionlessCache::new);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    /** The local memory cache of that region and type, made with the settings on first use. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(region, type, config));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
