// Stand-in for the host platform that loads these actions: an embedded Jetty serving /<action>/<method>.do.
package kd.bos.actiondispatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.cache.tempfile.TempFileWebAction;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.actions.AttachmentAction;

/**
 * Routes /name/method.do to the public (request, response) method of the class registered under
 * name, answering 404 otherwise; it sets the thread's RequestContext from system properties and
 * the request address, invokes the method statically or on a new instance, and turns reflective
 * failures into a logged 500 if nothing was committed. main fills unset system properties from
 * stubs/host.properties before serving on property port (8080).
 */
public class ActionDispatchServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ActionDispatchServlet.class);
    private static final Map<String, Class<?>> ACTIONS = new HashMap<>();

    static {
        ACTIONS.put("attachment", AttachmentAction.class);
        ACTIONS.put("tempfile", TempFileWebAction.class);
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = String.valueOf(request.getPathInfo()).split("/");
        Class<?> action = parts.length == 3 && parts[2].endsWith(".do") ? ACTIONS.get(parts[1]) : null;
        Method method = null;
        try {
            method = action == null ? null
                    : action.getMethod(parts[2].substring(0, parts[2].length() - 3), HttpServletRequest.class,
                            HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            // answered as not found below
        }
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        RequestContext context = new RequestContext();
        context.setUserId(System.getProperty("user.id", "1"));
        context.setTenantCode(System.getProperty("tenant.code", ""));
        context.setAccountId(System.getProperty("account.id", ""));
        context.setClientFullContextPath(request.getScheme() + "://" + request.getServerName() + ":"
                + request.getServerPort() + "/");
        RequestContext.set(context);
        try {
            method.invoke(Modifier.isStatic(method.getModifiers()) ? null : action.newInstance(),
                    request, response);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            log.error("action failed: " + request.getRequestURI(), cause);
            if (!response.isCommitted()) {
                response.reset();
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause.getMessage());
            }
        }
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new ActionDispatchServlet());
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (Files.isRegularFile(Paths.get("stubs/host.properties"))) {
            Properties defaults = new Properties();
            try (InputStream in = new FileInputStream("stubs/host.properties")) {
                defaults.load(in);
            }
            for (String name : defaults.stringPropertyNames()) {
                if (System.getProperty(name) == null) {
                    System.setProperty(name, defaults.getProperty(name));
                }
            }
        }
        start(Integer.parseInt(System.getProperty("port", "8080"))).join();
    }
}
