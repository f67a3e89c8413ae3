/*
 * Cache service that returns the distributed sessionless cache for the region "CachePrtRegion",
 * whatever region argument is passed.
 */
package kd.bos.svc.acl.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheServiceV4_0 implements ICacheService {

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CachePrtRegion");
    }

}
