// Stand-in for the host platform's preview error form.
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

public class ExceptionUtil {
    public static Map<String, Object> setErrorInfo(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "error");
        result.put("description", msg);
        return result;
    }
}
