package kd.bos.svc.attachment.service;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;

/**
 * kkFileView预览服务
 */
public interface KKFileViewPreviewService {

    List<String> SUPPORT_FILE_TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt",
            "csv", "rtf", "odt", "ods", "odp", "wps", "et", "dps", "xml", "md", "png", "jpg", "jpeg", "gif", "bmp",
            "svg", "tif", "tiff");

    Map<String, Object> getPreviewResult(KKFileViewPreviewArgs previewArgs);

    /**
     * kkFileView是否支持该文件类型
     */
    default boolean isSupportFileType(String suffix) {
        return suffix != null && SUPPORT_FILE_TYPES.contains(suffix.toLowerCase(Locale.ENGLISH));
    }
}
