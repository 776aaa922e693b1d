package kd.bos.web.actions.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 按path参数下载附件
 *
 */
public class PathAttachHandle implements IAttachHandle {

    private static final String BOS_ATTACHMENT = "bos-attachment";

    @Override
    public String handler(HttpServletRequest request) throws KDException {
        String path = request.getParameter("path");
        if (StringUtils.isBlank(path)) {
            return path;
        }
        path = dealPath(path);
        request.setAttribute("path", path);
        String fId = request.getParameter("fId");
        if (FilePremissionUtil.tryGetHasRightValue(request) || StringUtils.isBlank(fId)) {
            return path;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("entityNum", fId);
        param.put("appId", request.getParameter("appId"));
        param.put("permItem", request.getAttribute("permItem"));
        param.put("billPkId", FilePremissionUtil.genBillPkId(request.getParameter("pageId")));
        if (!FilePremissionUtil.hasEntityPermission(Collections.singletonList(param))) {
            throw new KDException(new ErrorCode("NO Permission!", ResManager.loadKDString("无访问权限！",
                    "AttachmentAction_33", BOS_ATTACHMENT)));
        }
        return path;
    }
}
