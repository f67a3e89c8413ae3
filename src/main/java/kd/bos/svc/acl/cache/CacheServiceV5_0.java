/*
 * Default cache service selected by AclAdapter; returns the "CachePrtRegion" distributed
 * sessionless cache, built with an HA policy.
 */
package kd.bos.svc.acl.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheServiceV5_0 implements ICacheService {

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // The region argument is not used; the region name is fixed.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CachePrtRegion",
                new DistributeCacheHAPolicy(true, true));
    }

}
