package kd.bos.svc.attachment.service.args;

import java.util.Map;

/**
 * kkFileView预览参数
 */
public class KKFileViewPreviewArgs {

    private final String fileName;
    private final String path;
    private final String userAgent;
    private final Map<String, Object> watermarkInfos;

    public KKFileViewPreviewArgs(String fileName, String path, String userAgent, Map<String, Object> watermarkInfos) {
        this.fileName = fileName;
        this.path = path;
        this.userAgent = userAgent;
        this.watermarkInfos = watermarkInfos;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getWatermarkInfos() {
        return watermarkInfos;
    }
}
