package kd.bos.servicehelper;

import host.Registry;

/** Host stand-in: calls a service registered by name, in this process. */
public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBOSService(String serviceName, String methodName, Object... args) {
        Object service = Registry.service(serviceName);
        return (T) Registry.invoke(service.getClass(), service, methodName, args);
    }

    /**
     * Calls the service of the app (appId picks the micro-service in the platform; here every
     * service is local). A call naming three texts before its arguments comes here.
     */
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invokeBOSService(serviceName, methodName, args);
    }

    /** The app id picks the micro-service in the platform; here every service is local. */
    public static <T> T invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        return invokeBOSService(serviceName, methodName, args);
    }
}
