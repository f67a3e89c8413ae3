package kd.bos.session;

/**
 * Host stand-in: the tenant's system parameters. There is one tenant, so they are the host
 * settings (system properties) of that name; a missing one is null.
 */
public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
