package kd.bos.svc.acl.cache;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * 打印缓存服务: hands out the distributed cache that print results are kept in.
 */
public interface ICacheService {

    DistributeSessionlessCache getDistributeSessionlessCache(String region);
}
