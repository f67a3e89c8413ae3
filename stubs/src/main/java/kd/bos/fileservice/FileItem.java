/*
 * Upload bean: display name, wanted path, content stream, and whether to rename when the path is
 * taken.
 */
package kd.bos.fileservice;

import java.io.InputStream;

/** Host stand-in: a file to upload, its display name and the path wanted for it. */
public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
