// Stand-in for the host platform's OnlyOffice link helpers.
package kd.bos.form.attachment.util;

import javax.servlet.http.HttpServletRequest;

public class AttachmentPreviewUtil {
    public static boolean isOnlyOfficePreView() {
        return "3".equals(ParamUtil.getPreviewType());
    }

    public static boolean fromOnlyOfficeDownLoad(HttpServletRequest request) {
        return "onlyoffice".equals(request.getParameter("source"));
    }

    public static String addFileIdParam(String url, String fId) {
        return url + (url.contains("?") ? "&" : "?") + "fId=" + fId;
    }

    public static String getReplaceUrl(String url, String type, boolean flag) {
        return url;
    }

    public static String setOnlyOfficeDownloadUrl(String url, String fId) {
        return addFileIdParam(url, fId);
    }
}
