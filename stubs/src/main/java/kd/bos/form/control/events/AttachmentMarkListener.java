package kd.bos.form.control.events;

/**
 * Host stand-in: told when an attachment is marked.
 */
public interface AttachmentMarkListener {

    default void mark(AttachmentMarkEvent evt) {
    }
}
