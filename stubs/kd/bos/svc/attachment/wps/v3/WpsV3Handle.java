// Stand-in for the host platform's WPS v3 preview client: a link to the server of setting wps.url.
package kd.bos.svc.attachment.wps.v3;

import java.util.Map;

import kd.bos.svc.attachment.preview.ServerPreviewLink;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;

public class WpsV3Handle {
    public static Map<String, Object> getPreviewResult(String path, Watermark watermark) {
        return ServerPreviewLink.create("wps.url", path);
    }
}
