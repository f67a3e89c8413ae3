/*
 * Counts file requests per operation and per user in a fixed time window, stored in the
 * distributed cache as "windowStart,used", and reports when the count passes the tenant's limit.
 * Settings are read on every call, so a changed limit applies from the next request.
 */
package kd.bos.web.actions.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

/**
 * 文件请求（上传、下载）的频率限制：每个用户每种操作在一个时间窗口内的请求数。
 * 租户参数 attachment.OP.limit 是窗口内允许的请求数（不配置或不大于0时不限制），
 * attachment.OP.limit.seconds 是窗口的秒数（默认60）。计数存放在分布式缓存中，各服务器共用。
 */
public class FileReqLimitUtil {

    private static final Log log = LogFactory.getLog(FileReqLimitUtil.class);

    private static final String KEY_PREFIX = "FileReqLimit:";

    private static final int DEFAULT_SECONDS = 60;

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    private FileReqLimitUtil() {
    }

    /**
     * 记下当前用户的一次请求，并判断是否超过限制。
     *
     * @param op    操作：upload、download ...
     * @param count 本次请求的文件数，0 按一次计
     * @return 超过限制时为 true（本次请求应被拒绝）
     */
    public static synchronized boolean checkLimitReq(String op, int count) {
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        // A missing, blank, non-numeric or non-positive limit turns the check off before the cache
        // is touched.
        int limit = intSetting("attachment." + op + ".limit", tenantId, 0);
        if (limit <= 0) {
            return false;
        }
        int seconds = intSetting("attachment." + op + ".limit.seconds", tenantId, DEFAULT_SECONDS);
        String key = KEY_PREFIX + op + ":" + rc.getUserId();
        long now = System.currentTimeMillis();
        // A new window starting now is used unless an unexpired one is found in the cache.
        long windowStart = now;
        int used = 0;
        String value = cache.get(key);
        if (StringUtils.isNotBlank(value)) {
            String[] parts = value.split(",");
            long start = Long.parseLong(parts[0]);
            // 窗口未过期时累计，过期后重新计数
            if (now - start < seconds * 1000L) {
                windowStart = start;
                used = Integer.parseInt(parts[1]);
            }
        }
        // The request is counted even when it will be refused. For example, with a limit of 10 and
        // 60 seconds, the tenth request in a window stores 10 and passes, and the eleventh stores
        // 11 and is refused.
        used += Math.max(count, 1);
        // Each put resets the entry's lifetime to the window length but keeps windowStart, so the
        // stored start time decides when the window ends.
        cache.put(key, windowStart + "," + used, seconds);
        boolean exceeded = used > limit;
        if (exceeded) {
            log.info("FileReqLimitUtil.checkLimitReq " + op + " exceeded : user " + rc.getUserId() + ", " + used
                    + " requests in " + seconds + "s, limit " + limit);
        }
        return exceeded;
    }

    /**
     * Returns def when the tenant property is blank or is not an integer, and logs a warning in
     * the second case.
     */
    private static int intSetting(String key, String tenantId, int def) {
        String value = SystemPropertyUtils.getProptyByTenant(key, tenantId);
        if (StringUtils.isBlank(value)) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.warn("FileReqLimitUtil setting " + key + " is not a number : " + value);
            return def;
        }
    }
}
