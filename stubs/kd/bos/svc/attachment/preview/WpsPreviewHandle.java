// Stand-in for the host platform's public WPS preview client: a link to the server of setting wps.url.
package kd.bos.svc.attachment.preview;

import java.util.Map;

import kd.bos.svc.attachment.wps.pri.dto.Watermark;

public class WpsPreviewHandle {
    public static Map<String, Object> createWpsPreViewResult(String path, Map<String, Object> param, Watermark watermark) {
        return ServerPreviewLink.create("wps.url", path);
    }
}
