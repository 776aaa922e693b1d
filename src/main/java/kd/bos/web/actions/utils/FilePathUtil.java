package kd.bos.web.actions.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 附件路径校验
 *
 */
public class FilePathUtil {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    public static String dealPath(String path, String type) {
        if (path == null) {
            return null;
        }
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        if ("/".equals(path) || ("/" + path.replace('\\', '/') + "/").contains("/../")) {
            throw new KDException(new ErrorCode("ILLEGAL_PATH", ResManager.loadKDString("下载路径不合法！",
                    "AttachmentAction_28", BOS_ATTACHMENT)));
        }
        return path;
    }
}
