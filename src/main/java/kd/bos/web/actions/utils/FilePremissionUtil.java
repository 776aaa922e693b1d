package kd.bos.web.actions.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.AttachmentAction;

/**
 * 附件权限校验
 *
 */
public class FilePremissionUtil {

    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String HAS_RIGHT = ".hasRight";
    private static final String BILL_PK_ID = ".billPkId";

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    /**
     * 页面缓存中是否已有附件权限
     */
    public static boolean tryGetHasRightValue(HttpServletRequest request) {
        String pageId = request.getParameter("pageId");
        if (StringUtils.isBlank(pageId)) {
            return false;
        }
        return Boolean.parseBoolean(String.valueOf(redisCache.get(pageId + HAS_RIGHT)));
    }

    /**
     * 页面缓存中的单据主键
     */
    public static Object genBillPkId(String pageId) {
        if (StringUtils.isBlank(pageId)) {
            return null;
        }
        return redisCache.get(pageId + BILL_PK_ID);
    }

    /**
     * 校验当前用户对各单据的权限，全部通过才有权限
     */
    public static boolean hasEntityPermission(List<Map<String, Object>> refEntityList) {
        String userId = RequestContext.get().getUserId();
        for (Map<String, Object> refEntity : refEntityList) {
            Object entityNum = refEntity.get("entityNum");
            if (StringUtils.isBlank(entityNum)) {
                continue;
            }
            Object allowed = DispatchServiceHelper.invokeBOSService("PermissionService", "checkPermission",
                    userId, refEntity.get("appId"), entityNum, refEntity.get("permItem"));
            if (!Boolean.parseBoolean(String.valueOf(allowed))) {
                return false;
            }
        }
        return true;
    }

    public static String genNoPermissionTips(String fId, String permItem) {
        String formName = fId;
        FormConfig formConfig = FormMetadataCache.getFormConfig(fId);
        if (formConfig != null && formConfig.getCaption() != null) {
            formName = formConfig.getCaption().toString();
        }
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                "FilePremissionUtil_0", BOS_ATTACHMENT), formName, getPermItemName(permItem));
    }

    private static String getPermItemName(String permItem) {
        switch (permItem) {
            case "2NJ5XVVCMBCL":
                return ResManager.loadKDString("下载", "FilePremissionUtil_1", BOS_ATTACHMENT);
            case "2NJ5VA7D2ONF":
                return ResManager.loadKDString("预览", "FilePremissionUtil_2", BOS_ATTACHMENT);
            case "2NJ5SR4NUEJ=":
                return ResManager.loadKDString("上传", "FilePremissionUtil_3", BOS_ATTACHMENT);
            case "2NJ5YJOIS+MJ":
                return ResManager.loadKDString("删除", "FilePremissionUtil_4", BOS_ATTACHMENT);
            default:
                return permItem;
        }
    }

    public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response,
            String appId, String fId, String permItem) throws IOException {
        return checkUploadPermission(request, response, appId, fId, permItem, null);
    }

    public static boolean checkUploadPermission(HttpServletRequest request, HttpServletResponse response,
            String appId, String fId, String permItem, FileItem fileItem) throws IOException {
        if (request == null || StringUtils.isBlank(fId) || tryGetHasRightValue(request)) {
            return true;
        }
        String pageId = fileItem == null ? request.getParameter("pageId") : fileItem.getPageId();
        Map<String, Object> param = new HashMap<>();
        param.put("entityNum", fId);
        param.put("appId", appId);
        param.put("permItem", permItem);
        param.put("billPkId", genBillPkId(pageId));
        if (hasEntityPermission(Collections.singletonList(param))) {
            return true;
        }
        AttachmentAction.writeErrorMessage(response, genNoPermissionTips(fId, permItem));
        return false;
    }

    /**
     * 临时文件下载链接需带configKey和id
     */
    public static void checkTempFile(HttpServletRequest request, Boolean isDownload) {
        if (StringUtils.isBlank(request.getParameter("configKey")) || StringUtils.isBlank(request.getParameter("id"))) {
            throw new KDException(new ErrorCode("Invalid Path!", ResManager.loadKDString("文件下载链接失效！",
                    "AttachmentAction_29", BOS_ATTACHMENT)));
        }
    }
}
