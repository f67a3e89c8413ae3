/*
 * Exposes the print region of the platform's distributed sessionless cache through the print
 * core's cache interface. put and get delegate straight to that region with the same key, value
 * and expiry.
 */
package kd.bos.print.service.provider;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.print.core.service.ICacheService;
import kd.bos.svc.acl.AclAdapter;

/**
 * 缓存服务：打印的分布式缓存，即打印缓存区 "CachePrtRegion"。
 */
public class CacheServiceProvider implements ICacheService {

    private static final CacheServiceProvider PROVIDER = new CacheServiceProvider();

    private final DistributeCache distributeCache = new PrintDistributeCache();

    public static CacheServiceProvider getProvider() {
        return PROVIDER;
    }

    @Override
    public DistributeCache getDistributeCache() {
        return distributeCache;
    }

    private static final class PrintDistributeCache implements DistributeCache {

        /**
         * The region is looked up on every call rather than held, so each put or get uses the ACL
         * cache service as it is at that moment.
         */
        private DistributeSessionlessCache cache() {
            return AclAdapter.getCacheService().getDistributeSessionlessCache("CachePrtRegion");
        }

        @Override
        public void put(String printCacheInfo, String cacheValue, int expireTime) {
            cache().put(printCacheInfo, cacheValue, expireTime);
        }

        @Override
        public String get(String printCacheInfo) {
            return cache().get(printCacheInfo);
        }
    }
}
