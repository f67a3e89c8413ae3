package kd.bos.cache;

/** Host stand-in: the settings of a local memory cache region (entry lifetime and size cap). */
public class CacheConfigInfo {

    /** Seconds an entry lives after it was put; 0 or less: no limit. */
    private int timeout;

    /** The most entries the region keeps; 0 or less: no limit. */
    private int maxMemSize;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
