package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Host stand-in: the file service; a path such as "/printfile/1/2/x.pdf" is kept under the folder
 * from the setting "file.folder", in a sub-folder per service kind.
 */
public class FileService {

    private final String kind;

    FileService(String kind) {
        this.kind = kind;
    }

    private File file(String path) {
        return new File(new File(System.getProperty("file.folder", "target/files"), kind), path);
    }

    /** Stores the item at its path (another name beside it when the path is taken and the item asks so). */
    public String upload(FileItem item) {
        String path = item.getPath();
        File target = file(path);
        for (int n = 1; target.exists() && item.isCreateNewFileWhenExists(); n++) {
            int dot = item.getPath().lastIndexOf('.');
            path = dot < 0 ? item.getPath() + "(" + n + ")" : item.getPath().substring(0, dot) + "(" + n + ")"
                    + item.getPath().substring(dot);
            target = file(path);
        }
        try (InputStream in = item.getInputStream()) {
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return file(path).isFile();
    }

    public void delete(String path) {
        file(path).delete();
    }

    public FileServiceExt getFileServiceExt() {
        return path -> file(path).getAbsolutePath();
    }

    /** Host stand-in: where a stored path lies on disk. */
    public interface FileServiceExt {
        String getRealPath(String path);
    }
}
