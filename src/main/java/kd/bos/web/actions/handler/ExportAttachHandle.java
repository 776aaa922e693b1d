/*
 * Resolves the file path for downloading an exported report attachment after checking that the
 * caller may read it. When encodeAttachId accepts attachId, it is treated as a Base64
 * "pkId@entityNumber" pair; otherwise it is a key to stored permission parameters. Either way
 * handler loads the export log record it points to and takes the path from the record's
 * downloadurl. The download is allowed for the record's creator, or for a log-menu request backed
 * by stored parameters, and a String permItem adds an entity permission check. On refusal the path
 * is set as request attribute "path" before the exception is thrown.
 */
package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * 下载导出报表附件
 *
 */
public class ExportAttachHandle implements IAttachHandle {

    private static final String IS_FROM_LOG_MENU = "isfromlogmenu";

    private static Log log = LogFactory.getLog(ExportAttachHandle.class);

    @Override
    public String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException {
        String attachId = request.getParameter("attachId");
        log.debug("kd.bos.web.actions.handler.ExportAttachHandle.handler---attachId---" + attachId);
        boolean checkFilePermission = Boolean.parseBoolean(String
            .valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(),
                "checkFilePermission")));
        Map<String, Object> permissionParam = PermissionParam.getPermissionParam(attachId);
        // When file permission checking is enabled, the stored parameters are read once and then
        // removed, making the link single-use.
        if (checkFilePermission) {
            // 移除下载参数
            PermissionParam.removePermissionParam(attachId);
        }
        String appId = "";
        String entityNum = "";
        String logEntityNum = "";
        Object logPkId = "";
        String isfromlogmenu = request.getParameter(IS_FROM_LOG_MENU);
        List<Map<String, Object>> refEntityList = new ArrayList<>();
        // 解码获取参数校验
        if (encodeAttachId(attachId)) {
            // Example: a decoded value "123@abc" gives logPkId "123" and logEntityNum "abc". This
            // branch leaves refEntityList empty, so only the creator check applies.
            attachId = new String(Base64.getDecoder().decode(attachId), "UTF-8");
            String[] arr = attachId.split("@");
            log.debug("attachId.split(\"@\") ----------- " + arr[0] + " ----------- " + arr[1]);
            logPkId = arr[0];
            logEntityNum = arr[1];
        } else {
            if (permissionParam.size() == 0) {
                throw new KDException(new ErrorCode("NO Permission!",
                    ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
            } else {
                logEntityNum = (String)permissionParam.get("logEntityNum");
                logPkId = permissionParam.get("logPkId");
                if (StringUtils.equals(isfromlogmenu, "true")) {
                    // Requests from the log menu get a fixed permItem, so the entity permission
                    // check below uses that item.
                    permissionParam.put("permItem", "4715e1f1000000ac");
                }
                refEntityList.add(permissionParam);
            }
        }

        // Loads the log record by primary key and entity number; its creator and downloadurl
        // fields drive the rest of the checks.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logPkId, logEntityNum);
        DynamicObject userObj = (DynamicObject)dynamicObject.get("creator");
        String createId = userObj.getString("id");

        String curUserId = RequestContext.get().getUserId();
        String downloadurl = dynamicObject.getString("downloadurl");
        // Example: a downloadurl ending in "?path=/x/report.xlsx" yields "/x/report.xlsx" before
        // dealPath.
        String[] urlTemp = downloadurl.split("path=");
        String resultPath = dealPath(urlTemp[1]);
        // 判断当前用户是否是这个附件的创建者（从日志菜单进入且带有下载参数时改为校验日志权限）
        boolean fromLogMenu = StringUtils.equals(isfromlogmenu, "true") && !refEntityList.isEmpty();
        if (!StringUtils.equals(createId, curUserId) && !fromLogMenu) {
            request.setAttribute("path", resultPath);
            throw new KDException(new ErrorCode("NO Permission!",
                ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
        } else {
            if (refEntityList.size() == 0 || (refEntityList.get(0).size() == 0)) {
                return resultPath;
            } else {
                Object permItemObj = refEntityList.get(0).get("permItem");
                // A non-String permItem falls through, and the path is returned without an entity
                // permission check.
                if (permItemObj instanceof String) {
                    if (!FilePremissionUtil.hasEntityPermission(refEntityList)) {
                        request.setAttribute("path", resultPath);
                        throw new KDException(new ErrorCode("NO Permission!",
                            ResManager.loadKDString("无访问权限!", "AttachmentAction_11", "bos-webactions")));
                    } else {
                        return resultPath;
                    }
                }
            }
        }
        return resultPath;
    }

}
