// Stand-in for the host platform's file-permission check input.
package kd.bos.service.attachment.extend.permission;

import javax.servlet.http.HttpServletRequest;

public class FilePermissionParam {
    private final String fId;
    private final String appId;
    private final String url;
    private final FileTypeEnum type;
    private final HttpServletRequest request;

    public FilePermissionParam(String fId, String appId, String url, FileTypeEnum type, HttpServletRequest request) {
        this.fId = fId;
        this.appId = appId;
        this.url = url;
        this.type = type;
        this.request = request;
    }

    @Override
    public String toString() {
        return type + " " + url + " (form " + fId + ", app " + appId + ")";
    }
}
