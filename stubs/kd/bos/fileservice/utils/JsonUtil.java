// Stand-in for the host platform's response writers.
package kd.bos.fileservice.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import com.google.common.io.ByteStreams;

import kd.bos.actiondispatcher.ActionUtil;

public class JsonUtil {
    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        ActionUtil.writeResponseJson(response, json);
    }

    public static void writeResponseStream(HttpServletResponse response, InputStream in) throws IOException {
        try (InputStream input = in) {
            OutputStream out = response.getOutputStream();
            ByteStreams.copy(input, out);
            out.flush();
        }
    }
}
