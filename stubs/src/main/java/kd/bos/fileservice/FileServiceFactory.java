/*
 * Returns one shared attachment and one image service.
 */
package kd.bos.fileservice;

/** Host stand-in: the attachment and image file services. */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService("attachment");
    private static final FileService IMAGE = new FileService("image");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    public static FileService getImageFileService() {
        return IMAGE;
    }
}
