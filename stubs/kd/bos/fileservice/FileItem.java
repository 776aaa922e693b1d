// Stand-in for the host platform's file-server upload item.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds an upload's name, target path, stream and appId, fId and pageId tags; close closes the
 * stream, ignoring null and IOException.
 */
public class FileItem {
    private String fileName;
    private String path;
    private InputStream inputStream;
    private String appId;
    private String fId;
    private String pageId;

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

    public void setPath(String path) {
        this.path = path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFId() {
        return fId;
    }

    public void setFId(String fId) {
        this.fId = fId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
