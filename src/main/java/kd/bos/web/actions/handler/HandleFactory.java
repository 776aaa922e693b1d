package kd.bos.web.actions.handler;

import javax.servlet.http.HttpServletRequest;

/**
 * 按请求参数选择附件路径处理器
 *
 */
public class HandleFactory {

    public static IAttachHandle getHandle(HttpServletRequest request) {
        if (request.getParameter("customAttachId") != null) {
            return new CustomAttachHandle();
        }
        if (request.getParameter("attachId") != null) {
            return new ExportAttachHandle();
        }
        return new PathAttachHandle();
    }
}
