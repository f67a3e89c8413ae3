package kd.bos.servicehelper.parameter;

/** Host stand-in: system parameters of the platform, from the host settings. */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** Whether users see exception stack traces in messages (setting "showStackTrace", default false). */
    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(System.getProperty("showStackTrace", "false"));
    }
}
