package kd.bos.service.attachment.extend.action;

/**
 * Host stand-in: hands out the file-action extension; this host installs none, so the default
 * keeps the file name as it is.
 */
public final class FileActionExtensionFactory {

    private static final FileActionExtension DEFAULT = fileName -> fileName;

    private FileActionExtensionFactory() {
    }

    public static FileActionExtension getFileActionExtension() {
        return DEFAULT;
    }
}
