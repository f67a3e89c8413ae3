package kd.bos.web;

/**
 * Host stand-in: the web layer's call of a platform service by name; every service is local
 * here, so it hands on to kd.bos.servicehelper.DispatchServiceHelper.
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /** The service's answer, as an Object (callers convert it, e.g. String.valueOf). */
    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.<Object>invokeBOSService(serviceName, methodName, args);
    }
}
