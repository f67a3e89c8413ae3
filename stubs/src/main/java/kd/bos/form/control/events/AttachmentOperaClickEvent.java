package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in: a click on an extra operation button of an attachment.
 */
public class AttachmentOperaClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String operaKey;

    private final Object attachment;

    public AttachmentOperaClickEvent(Object source, String operaKey, Object attachment) {
        super(source);
        this.operaKey = operaKey;
        this.attachment = attachment;
    }

    public String getOperaKey() {
        return operaKey;
    }

    public Object getAttachment() {
        return attachment;
    }
}
