package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Host stand-in: an attachment is about to be removed; a listener may cancel with a message.
 */
public class BeforeAttachmentRemoveEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> attachment;

    private boolean cancel;

    private String msg;

    public BeforeAttachmentRemoveEvent(Object source, Map<String, Object> attachment) {
        super(source);
        this.attachment = attachment;
    }

    public Map<String, Object> getAttachment() {
        return attachment;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
