// Stand-in for the host platform's URL service: download links under the client's address.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentDownloadUrl(String path) {
        String address = RequestContext.get().getClientFullContextPath();
        try {
            return address + (address.endsWith("/") ? "" : "/") + "attachment/download.do?path="
                    + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
