// Stand-in for the host platform's upload-item builders.
package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;

public class FileServerUtil {
    public static FileItemExt fileItem2Ext(FileItem item) {
        if (item instanceof FileItemExt) {
            return (FileItemExt) item;
        }
        FileItemExt ext = new FileItemExt(item.getFileName(), item.getPath(), item.getInputStream());
        ext.setAppId(item.getAppId());
        ext.setFId(item.getFId());
        ext.setPageId(item.getPageId());
        return ext;
    }

    public static FileItemExt createFileItem(String fileName, String path, InputStream in, FileSource source) {
        FileItemExt item = new FileItemExt(fileName, path, in);
        item.setSource(source);
        return item;
    }

    public static FileItemExt createFileItem(String fileName, String path, InputStream in, FileSource source,
            String appId, String fId, String pageId) {
        FileItemExt item = createFileItem(fileName, path, in, source);
        item.setAppId(appId);
        item.setFId(fId);
        item.setPageId(pageId);
        return item;
    }
}
