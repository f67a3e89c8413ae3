package kd.bos.service;

import host.Registry;

/** Host stand-in: looks services up in the host registry. */
public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) Registry.service(type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(String name) {
        return (T) Registry.service(name);
    }
}
