// Stand-in for the host platform's file-permission extension point.
package kd.bos.service.attachment.extend.permission;

import java.util.List;

public interface IFilePermissionExtension {
    PermissionResult checkPermission(FilePermissionParam param);

    void dealPermissionParam(List<FilePermissionParam> params);
}
