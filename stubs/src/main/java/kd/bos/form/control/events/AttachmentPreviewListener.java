package kd.bos.form.control.events;

/**
 * Host stand-in: told when attachments were previewed.
 */
public interface AttachmentPreviewListener {

    default void attachmentAfterPreview(AttachmentPreviewEvent evt) {
    }
}
