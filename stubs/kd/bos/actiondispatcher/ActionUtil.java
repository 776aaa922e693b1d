// Stand-in for the host platform's action response writers.
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes text to the response body as UTF-8 bytes, typed as JSON or plain text.
 */
public class ActionUtil {
    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        write(response, json);
    }

    public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
        response.setContentType("text/plain;charset=utf-8");
        write(response, result);
    }

    private static void write(HttpServletResponse response, String text) throws IOException {
        OutputStream out = response.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
