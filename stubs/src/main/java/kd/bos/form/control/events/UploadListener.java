package kd.bos.form.control.events;

/**
 * Host stand-in: listens to uploads to (and removals from) a control.
 */
public interface UploadListener {

    default void beforeUpload(UploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
