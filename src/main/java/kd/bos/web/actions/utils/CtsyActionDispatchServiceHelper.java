package kd.bos.web.actions.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 请求转发到ctsy.url配置的服务
 *
 */
public class CtsyActionDispatchServiceHelper {

    public static boolean isCtsyRequest(HttpServletRequest request) {
        return StringUtils.isNotBlank(System.getProperty("ctsy.url"))
                && "true".equals(request.getParameter("ctsy"));
    }

    public static void redirectHttpAction(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        String url = System.getProperty("ctsy.url");
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String query = request.getQueryString();
        response.sendRedirect(url + request.getRequestURI() + (query == null ? "" : "?" + query));
    }
}
