package kd.bos.service.lookup;

/**
 * Host stand-in: finds which app serves an app's micro-services. Every app is served by this one
 * process, so each app is served by itself.
 */
public final class ServiceLookup {

    private ServiceLookup() {
    }

    public static String getServiceAppId(String appId) {
        return appId;
    }
}
