package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in: an attachment of a control was marked with a description.
 */
public class AttachmentMarkEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String uid;

    private final String description;

    public AttachmentMarkEvent(Object source, String uid, String description) {
        super(source);
        this.uid = uid;
        this.description = description;
    }

    public String getUid() {
        return uid;
    }

    public String getDescription() {
        return description;
    }
}
