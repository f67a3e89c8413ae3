package kd.bos.form.control.events;

/**
 * Host stand-in: told when an extra operation of an attachment is clicked.
 */
public interface AttachmentOperaClickListener {

    default void attachmentOperaClick(AttachmentOperaClickEvent evt) {
    }
}
