package kd.bos.util;

/**
 * Host stand-in: creates the thread locals that the platform clears when a request ends.
 * There is no request end here, so it is a plain ThreadLocal.
 */
public final class ThreadLocals {

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
