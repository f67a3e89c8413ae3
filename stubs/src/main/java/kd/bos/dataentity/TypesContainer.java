package kd.bos.dataentity;

import host.Registry;

/** Host stand-in: resolves type names through the host registry. */
public class TypesContainer {

    public static Class<?> getOrRegister(String typeName) {
        return Registry.type(typeName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String typeName) {
        try {
            return (T) Registry.type(typeName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + typeName, e);
        }
    }
}
