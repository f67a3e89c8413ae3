package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Host stand-in: files uploaded to (or removed from) a control: their URLs (or attachment maps) and names; a listener may cancel with a message.
 */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    private final Object[] names;

    private final Object[] sizes;

    private final String callbackKey;

    private boolean cancel;

    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source, urls, null, null, callbackKey);
    }

    /** One attachment (its map of url, name ...). */
    public UploadEvent(Object source, Map<String, Object> attachment, String callbackKey) {
        this(source, new Object[] {attachment}, null, null, callbackKey);
    }

    public UploadEvent(Object source, Object[] urls, Object[] names, String callbackKey) {
        this(source, urls, names, null, callbackKey);
    }

    public UploadEvent(Object source, Object[] urls, Object[] names, Object[] sizes, String callbackKey) {
        super(source);
        this.urls = urls;
        this.names = names;
        this.sizes = sizes;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public Object[] getSizes() {
        return sizes;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
