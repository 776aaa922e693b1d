// Stand-in for the host platform's handler of attachment errors: known codes answer as error JSON.
package kd.bos.attachment.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;

/**
 * Writes a status, description and code JSON error and returns true only for exceptions whose code
 * is in CODES.
 */
public class AttachExceptionHandler {
    private static final List<String> CODES = Arrays.asList("NO Permission!", "Invalid Path!", "timeout!", "ILLEGAL_PATH");

    public static boolean dealException(KDException e, HttpServletResponse response) throws IOException {
        if (e.getErrorCode() == null || !CODES.contains(e.getErrorCode().getCode())) {
            return false;
        }
        Map<String, String> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", e.getErrorCode().getMessage());
        result.put("code", e.getErrorCode().getCode());
        ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(result));
        return true;
    }
}
