// Stand-in for the host platform's private WPS preview client: a link to the server of setting wps.private.url.
package kd.bos.svc.attachment.wps.pri;

import java.util.Map;

import kd.bos.svc.attachment.preview.ServerPreviewLink;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;

public class WpsPrivateHandle {
    public static Map<String, Object> createWpsPreViewResult(String path, Watermark watermark) {
        return ServerPreviewLink.create("wps.private.url", path);
    }
}
