/*
 * Resolves the download path for a custom business attachment from parameters stored under the
 * request's customAttachId. Before returning the path it enforces expiry, permission and a
 * remaining-download count. handler loads the stored map through getCustomPermMap and normalizes
 * its path with verifyPath. It then checks the disableTime deadline, then the request-level right
 * or entity permission, and finally consumes one download by updating or removing the stored map.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 自定义业务附件下载
 *
 */
public class CustomAttachHandle implements IAttachHandle {

    private static Log log = LogFactory.getLog(CustomAttachHandle.class);

    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
        String customAttachId = request.getParameter("customAttachId");
        // 获取自定义业务附件的下载参数
        Map<String, Object> customParam = getCustomPermMap(customAttachId);
        // 解析path
        String path = verifyPath(String.valueOf(customParam.get("path")));
        // The normalized path is written back so that a later updatePermissionParam stores the
        // cleaned value.
        customParam.put("path", path);
        // 文件下载次数
        Object countObj = customParam.get("count");
        // 文件下载链接到期时间
        Object disableTimeObj = customParam.get("disableTime");
        // 判断下载是否超时
        if (disableTimeObj instanceof Long) {
            long disableTime = (long) disableTimeObj;
            // A disableTime of 0 or less means no deadline; an expired link has its stored
            // parameters removed before the error is thrown.
            if (disableTime > 0 && new Date().getTime() > disableTime) {
                // 移除文件下载参数
                PermissionParam.removePermissionParam(customAttachId);
                throw new KDException(new ErrorCode("timeout!", ResManager.loadKDString("链接已超时！",
                        "AttachmentAction_34", BOS_ATTACHMENT)));
            }
        }
        boolean tryGetPermResult = FilePremissionUtil.tryGetHasRightValue(request);
        List<Map<String, Object>> refEntityList = new ArrayList<>();
        refEntityList.add(customParam);
        // Entity permission is checked only when the request-level right check fails, with the
        // stored parameter map itself as the permission reference.
        if (!tryGetPermResult && !FilePremissionUtil.hasEntityPermission(refEntityList)) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限！",
                    "AttachmentAction_33", BOS_ATTACHMENT)));
        }
        // 下载次数判断
        if (countObj instanceof Integer) {
            int count = (int) countObj;
            if (count < 1) {
                throw new KDException(new ErrorCode("timeout!", ResManager.loadKDString("链接已超时！",
                        "AttachmentAction_34", BOS_ATTACHMENT)));
            } else {
                // Consumes one download: count 2 is saved back as 1, while count 1 drops to 0 and
                // the parameters are removed instead.
                count--;
                customParam.put("count", count);
                if (count == 0) {
                    // 移除文件下载参数
                    PermissionParam.removePermissionParam(customAttachId);
                } else {
                    // 更新文件下载参数
                    PermissionParam.updatePermissionParam(customAttachId, customParam);
                }
            }
        } else {
            // 移除文件下载参数
            PermissionParam.removePermissionParam(customAttachId);
        }
        return path;
    }

    private Map<String, Object> getCustomPermMap(String customAttachId) {
        Map<String, Object> customParam = PermissionParam.getPermissionParam(customAttachId);
        // An empty map means the id has no stored parameters, so the link is rejected as invalid.
        if (customParam.size() == 0) {
            throw new KDException(new ErrorCode("Invalid Path!", ResManager.loadKDString("文件下载链接失效！",
                    "AttachmentAction_29", BOS_ATTACHMENT)));
        }
        log.debug("kd.bos.web.actions.handler.CustomAttachHandle---customParam---" + customParam);
        return customParam;
    }

    /**
     * 校验下载路径是否合法
     */
    private String verifyPath(String path) throws UnsupportedEncodingException {
        if ("/".equals(path)) {
            throw new KDException(new ErrorCode("ILLEGAL_PATH", ResManager.loadKDString("下载路径不合法！",
                "AttachmentAction_28", BOS_ATTACHMENT)));
        }
        // 检测路径的正确性
        while (path.contains("//")) {
            path = path.replaceAll("//", "/");
        }
        if (StringUtils.isNotBlank(path)) {
            // Decoding happens after slash collapsing, and the decoded result then goes through
            // dealPath.
            path = dealPath(URLDecoder.decode(path, "UTF-8"));
        }
        return path;
    }
}
