package host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * Host stand-in: the one service registry behind ServiceFactory, DispatchServiceHelper and
 * TypesContainer. Names map to classes through /host-services.properties; a name that is not
 * listed is taken as a class name. Each service is created once.
 */
public final class Registry {

    private static final Properties NAMES = new Properties();
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = Registry.class.getResourceAsStream("/host-services.properties")) {
            if (in != null) {
                NAMES.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("host-services.properties unreadable", e);
        }
    }

    private Registry() {
    }

    public static Map<Object, Object> names() {
        return NAMES;
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(NAMES.getProperty(name, name));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service or class registered as " + name, e);
        }
    }

    public static Object service(String name) {
        return SERVICES.computeIfAbsent(name, n -> {
            try {
                return type(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + n, e);
            }
        });
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    public static Object invoke(Class<?> type, Object target, String methodName, Object[] args) {
        return call(find(type, methodName, args, false), target, args);
    }

    /** Like invoke, with the arguments given as JSON values and converted to the parameter types. */
    public static Object invokeJson(Class<?> type, Object target, String methodName, Object[] jsonArgs) {
        Method method = find(type, methodName, jsonArgs, true);
        Type[] types = method.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = jsonArgs[i] == null ? null : JSON.parseObject(JSON.toJSONString(jsonArgs[i]), types[i]);
        }
        return call(method, target, args);
    }

    private static Method find(Class<?> type, String name, Object[] args, boolean loose) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length || m.isBridge()) {
                continue;
            }
            boolean fits = true;
            Class<?>[] params = m.getParameterTypes();
            for (int i = 0; i < params.length && !loose; i++) {
                fits &= args[i] == null ? !params[i].isPrimitive() : box(params[i]).isInstance(args[i]);
            }
            for (int i = 0; i < params.length && loose; i++) {
                // a JSON array goes to a collection or array parameter, and only a JSON array does,
                // but for a Base64 string that goes to a byte[]
                fits &= args[i] == null || params[i] == Object.class
                        || params[i] == byte[].class && args[i] instanceof String
                        || args[i] instanceof List == (Collection.class.isAssignableFrom(params[i]) || params[i].isArray());
            }
            if (fits) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + type.getName() + "." + name + " for " + args.length + " arguments");
    }

    private static Object call(Method method, Object target, Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
