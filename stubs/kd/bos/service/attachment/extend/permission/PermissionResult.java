// Stand-in for the host platform's file-permission check result.
package kd.bos.service.attachment.extend.permission;

public class PermissionResult {
    private final boolean hasPermission;
    private final String msg;

    public PermissionResult(boolean hasPermission, String msg) {
        this.hasPermission = hasPermission;
        this.msg = msg;
    }

    public boolean getHasPermission() {
        return hasPermission;
    }

    public String getMsg() {
        return msg;
    }
}
