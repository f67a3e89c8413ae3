package kd.bos.fileservice;

/**
 * Host stand-in: a request to download several files of the file service as one zip: files at
 * its root and folders of files. A file's url is its path, or a download URL with the path as
 * parameter "path".
 */
public class BatchDownloadRequest {

    private final String name;
    private Dir[] dirs = new Dir[0];
    private File[] files = new File[0];

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    /** The zip's file name. */
    public String getName() {
        return name;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs;
    }

    public File[] getFiles() {
        return files;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    /** Host stand-in: a folder of the zip. */
    public static class Dir {

        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }
    }

    /** Host stand-in: a file of the zip, its name there and where the file service keeps it. */
    public static class File {

        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
