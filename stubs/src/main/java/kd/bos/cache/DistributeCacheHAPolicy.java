package kd.bos.cache;

/** Host stand-in: the high-availability flags of a distributed cache (kept, not acted on). */
public class DistributeCacheHAPolicy {

    private final boolean retry;
    private final boolean fallback;

    public DistributeCacheHAPolicy(boolean retry, boolean fallback) {
        this.retry = retry;
        this.fallback = fallback;
    }

    public boolean isRetry() {
        return retry;
    }

    public boolean isFallback() {
        return fallback;
    }
}
