package kd.bos.form.control.events;

/**
 * Host stand-in: told when attachments were downloaded.
 */
public interface AttachmentDownloadListener {

    default void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
    }
}
