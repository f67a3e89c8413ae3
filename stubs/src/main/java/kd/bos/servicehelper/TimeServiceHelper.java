package kd.bos.servicehelper;

import java.util.Date;

/**
 * Host stand-in: the platform's clock; the host's own time.
 */
public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
