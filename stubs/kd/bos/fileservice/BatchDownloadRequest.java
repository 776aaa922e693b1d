// Stand-in for the host platform's batch-download request: the zip's name and its files.
package kd.bos.fileservice;

public class BatchDownloadRequest {
    private final String name;
    private File[] files;

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public static class File {
        private final String name;
        private final String path;

        public File(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }
}
