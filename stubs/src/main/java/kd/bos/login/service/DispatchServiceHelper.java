package kd.bos.login.service;

/**
 * Host stand-in: the login module's remote service call; hands on to
 * kd.bos.servicehelper.DispatchServiceHelper (every service is local here).
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static <T> T invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName,
                args);
    }
}
