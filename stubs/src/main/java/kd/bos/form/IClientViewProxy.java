package kd.bos.form;

/**
 * Host stand-in: the channel from a form view to its client page. Calls are queued as actions
 * for the client; the view state holds values the client posted back.
 */
public interface IClientViewProxy {

    /** Calls a method of a control on the client. */
    void invokeControlMethod(String key, String methodName, Object... args);

    /** Sets a property of a field control on the client. */
    void setFieldProperty(String key, String property, Object value);

    /** Sets a property of an entry (or panel) control on the client. */
    void setEntryProperty(String key, String property, Object value);

    /** A value of the page state kept for the client, or null. */
    Object getViewState(String key);

    /** Keeps a value in the page state. */
    void postBack(String key, Object value);
}
