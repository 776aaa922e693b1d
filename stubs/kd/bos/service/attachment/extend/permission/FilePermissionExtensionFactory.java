// Stand-in for the host platform's file-permission extension lookup: the default extension allows and logs what it is handed.
package kd.bos.service.attachment.extend.permission;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FilePermissionExtensionFactory {
    private static final Log log = LogFactory.getLog(FilePermissionExtensionFactory.class);

    private static final IFilePermissionExtension DEFAULT = new IFilePermissionExtension() {
        public PermissionResult checkPermission(FilePermissionParam param) {
            return new PermissionResult(true, null);
        }

        public void dealPermissionParam(List<FilePermissionParam> params) {
            log.info("file permission params " + params);
        }
    };

    public static IFilePermissionExtension getFilePermissionExtension() {
        return DEFAULT;
    }
}
