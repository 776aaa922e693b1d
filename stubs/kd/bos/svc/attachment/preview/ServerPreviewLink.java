// Stand-in for the host platform's external preview servers (WPS, Yozo): the server's address with the file's download link, for the office and pdf types.
package kd.bos.svc.attachment.preview;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.url.UrlService;

public class ServerPreviewLink {
    private static final List<String> TYPES = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf");

    public static Map<String, Object> create(String serverSetting, String path) {
        Map<String, Object> result = new HashMap<>();
        String server = System.getProperty(serverSetting);
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        boolean support = server != null && !server.isEmpty() && TYPES.contains(ext);
        result.put("support", support);
        if (support) {
            try {
                result.put("url", server + "?url=" + URLEncoder.encode(UrlService.getAttachmentDownloadUrl(path), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
