package kd.bos.print.core.service;

/**
 * 缓存管理API
 */
public interface ICacheService {

    /**
     * 分布式缓存
     *
     * @return
     * @see DistributeCache
     */
    DistributeCache getDistributeCache();

    /**
     * Keys and values are plain strings, so callers turn structured data into a string before put.
     * expireTime is in seconds.
     */
    interface DistributeCache {

        /**
         * 保存分布式缓存
         *
         * @param printCacheInfo 缓存唯一标识
         * @param cacheValue     缓存数据
         * @param expireTime     过期时间 单位：秒
         */
        void put(String printCacheInfo, String cacheValue, int expireTime);

        /**
         * 获取分布式缓存
         *
         * @param printCacheInfo 缓存唯一标识
         * @return 缓存数据
         */
        String get(String printCacheInfo);
    }

}
