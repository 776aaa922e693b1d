package kd.bos.web.actions.utils;

import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.util.FileNameUtils;

/**
 * 附件上传路径
 *
 */
public class FileUploadUrlUtil {

    public static boolean isFileUploadWithUrl() {
        Object withUrl = DispatchServiceHelper.invokeBOSService("SystemParamService",
                "loadPublicParameterFromCache", "fileuploadwithurl");
        return withUrl != null && Boolean.parseBoolean(withUrl.toString());
    }

    public static String getAttachmentRandomUrl(String fileName) {
        RequestContext rc = RequestContext.get();
        return FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(),
                UUID.randomUUID().toString().replace("-", ""), fileName);
    }
}
