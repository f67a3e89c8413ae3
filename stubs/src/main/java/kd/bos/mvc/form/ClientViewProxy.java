/*
 * Nothing reaches a client here, unlike the platform: each call becomes a recorded action, and
 * postBack with a null value drops the key.
 */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IClientViewProxy;

/**
 * Host stand-in: the client channel of a view: each call is recorded as an action of the view;
 * the view state is kept in memory.
 */
public class ClientViewProxy implements IClientViewProxy {

    private final FormView view;

    private final Map<String, Object> viewState = new ConcurrentHashMap<>();

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record("invokeControlMethod", "key", key, "method", methodName, "args",
                args == null ? null : Arrays.asList(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.record("setFieldProperty", "key", key, "property", property, "value", value);
    }

    @Override
    public void setEntryProperty(String key, String property, Object value) {
        view.record("setEntryProperty", "key", key, "property", property, "value", value);
    }

    @Override
    public Object getViewState(String key) {
        return viewState.get(key);
    }

    @Override
    public void postBack(String key, Object value) {
        if (value == null) {
            viewState.remove(key);
        } else {
            viewState.put(key, value);
        }
    }
}
