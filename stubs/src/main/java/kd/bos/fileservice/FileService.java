package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.form.control.UrlUtil;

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

    /**
     * The service's path extension. This host keeps files under their own paths (no encrypted
     * file ids), so the real path of a path is the path itself, leading double slashes collapsed.
     */
    /**
     * Writes the request's files as a zip to out: its files at the root, each folder's files
     * under the folder's name (null folders are skipped). A file the service does not hold is
     * left out. userAgent: the browser's, which the platform uses to encode names; unused here.
     */
    public void batchDownload(BatchDownloadRequest request, java.io.OutputStream out, String userAgent) {
        try {
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
            java.util.Set<String> names = new java.util.HashSet<>();
            for (BatchDownloadRequest.File f : request.getFiles() == null ? new BatchDownloadRequest.File[0]
                    : request.getFiles()) {
                zipFile(zip, names, "", f);
            }
            for (BatchDownloadRequest.Dir dir : request.getDirs() == null ? new BatchDownloadRequest.Dir[0]
                    : request.getDirs()) {
                if (dir == null) {
                    continue;
                }
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    zipFile(zip, names, dir.getName() + "/", f);
                }
            }
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void zipFile(java.util.zip.ZipOutputStream zip, java.util.Set<String> names, String folder,
            BatchDownloadRequest.File f) throws IOException {
        String path = UrlUtil.getParam(f.getUrl(), "path");
        if (path == null) {
            path = f.getUrl();
        }
        if (path == null || !exists(path)) {
            return;
        }
        String name = folder + f.getName();
        for (int n = 1; !names.add(name); n++) {
            name = folder + "(" + n + ")" + f.getName();
        }
        zip.putNextEntry(new java.util.zip.ZipEntry(name));
        Files.copy(file(path).toPath(), zip);
        zip.closeEntry();
    }

    public FileServiceExt getFileServiceExt() {
        return path -> {
            String real = path;
            while (real != null && real.startsWith("//")) {
                real = real.substring(1);
            }
            return real;
        };
    }

    /** Host stand-in: turns a stored file's path or id into the path it is stored under. */
    public interface FileServiceExt {
        String getRealPath(String path);
    }
}
