// Stand-in for the host platform's extended upload item (attachment key, type, source and status).
package kd.bos.service.attachment;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;

public class FileItemExt extends FileItem {
    private String key;
    private String type;
    private FileSource source;
    private String attachStatus;
    private boolean computeDigest = true;

    public FileItemExt(String fileName, String path, InputStream in) {
        super(fileName, path, in);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSource(FileSource source) {
        this.source = source;
    }

    public void setAttachStatus(String attachStatus) {
        this.attachStatus = attachStatus;
    }

    public void setComputeDigest(boolean computeDigest) {
        this.computeDigest = computeDigest;
    }
}
