package kd.bos.form.control.events;

/**
 * Host stand-in: polled by a progress bar while it runs.
 */
public interface ProgresssListener {

    default void onProgress(ProgressEvent evt) {
    }
}
