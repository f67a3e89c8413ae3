package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService.FileServiceExt;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Host stand-in: the path extensions of the attachment and image file services.
 */
public final class FileServiceExtFactory {

    private FileServiceExtFactory() {
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return FileServiceFactory.getAttachmentFileService().getFileServiceExt();
    }

    public static FileServiceExt getImageFileServiceExt() {
        return FileServiceFactory.getImageFileService().getFileServiceExt();
    }
}
