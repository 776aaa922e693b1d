// Stand-in for the host platform's Yozo preview client: a link to the server of setting yozo.url.
package kd.bos.svc.attachment.yozo;

import java.util.Map;

import kd.bos.svc.attachment.preview.ServerPreviewLink;

public class YozoDocumentHandle {
    public static Map<String, Object> createYozoPreViewResult(String fileName, String path, Map<String, Object> watermark) {
        return ServerPreviewLink.create("yozo.url", path);
    }
}
