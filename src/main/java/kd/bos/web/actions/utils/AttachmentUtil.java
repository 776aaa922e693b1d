package kd.bos.web.actions.utils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.web.DispatchServiceHelper;

/**
 * 附件工具类
 *
 */
public class AttachmentUtil {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    public static String getUploadOrDownloadLimitTips(String key) {
        Object limit = DispatchServiceHelper.invokeBOSService("SystemParamService",
                "loadPublicParameterFromCache", key);
        if ("downloadlimit".equals(key)) {
            return String.format(ResManager.loadKDString("每分钟最多下载%s次，请稍后再试。",
                    "AttachmentUtil_0", BOS_ATTACHMENT), limit);
        }
        return String.format(ResManager.loadKDString("每分钟最多上传%s次，请稍后再试。",
                "AttachmentUtil_1", BOS_ATTACHMENT), limit);
    }

    /**
     * 是否来自第三方预览或编辑的下载
     */
    public static boolean isFrom3rdPreviewOrEdit(HttpServletRequest request) {
        return StringUtils.equals("preview", request.getParameter("source"))
                || StringUtils.equals("1", request.getParameter("fileHeader"))
                || AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
    }

    public static Watermark getWatermarkForWpsPreview(String formId) {
        Map<String, Object> watermark = WaterMarkKit.getWaterMarkMap(null, formId, true);
        if (!Boolean.parseBoolean(String.valueOf(watermark.get("isAddWaterMark")))) {
            return null;
        }
        return new Watermark((String) watermark.get("text"));
    }

    public static Map<String, Object> getWatermarkForYozoPreview(String formId) {
        return WaterMarkKit.getWaterMarkMap(null, formId, true);
    }
}
