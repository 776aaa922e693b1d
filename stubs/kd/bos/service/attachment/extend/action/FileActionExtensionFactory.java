// Stand-in for the host platform's file-action extension lookup: the default extension keeps the names.
package kd.bos.service.attachment.extend.action;

public class FileActionExtensionFactory {
    public interface FileActionExtension {
        default String getFileName(String fileName) {
            return fileName;
        }

        default String getFileName(String path, String fileName) {
            return fileName;
        }
    }

    private static final FileActionExtension DEFAULT = new FileActionExtension() {
    };

    public static FileActionExtension getFileActionExtension() {
        return DEFAULT;
    }
}
