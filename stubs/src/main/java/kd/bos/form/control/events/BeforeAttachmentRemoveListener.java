package kd.bos.form.control.events;

/**
 * Host stand-in: asked before an attachment is removed; may cancel.
 */
public interface BeforeAttachmentRemoveListener {

    default void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt) {
    }
}
