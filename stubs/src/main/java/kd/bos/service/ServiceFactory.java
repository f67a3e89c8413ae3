package kd.bos.service;

import host.Registry;

/**
 * Host stand-in: looks services up in the host registry. A service interface that this host
 * serves no implementation for gives null, as the platform's lookup does.
 */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (!Registry.names().containsKey(type.getSimpleName())) {
            return null;
        }
        return (T) Registry.service(type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(String name) {
        return (T) Registry.service(name);
    }
}
