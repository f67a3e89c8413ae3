package kd.bos.service.attachment.extend.action;

/**
 * Host stand-in: the extension point of file downloads; an installation may change the file
 * name that a download offers.
 */
public interface FileActionExtension {

    /** The name the download offers for the file. */
    String getFileName(String fileName);
}
