package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in: attachments of a control were downloaded.
 */
public class AttachmentDownLoadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Object attachments;

    public AttachmentDownLoadEvent(Object source, Object attachments) {
        super(source);
        this.attachments = attachments;
    }

    /** The attachments: their maps, or the attachment objects by primary key. */
    public Object getAttachments() {
        return attachments;
    }
}
