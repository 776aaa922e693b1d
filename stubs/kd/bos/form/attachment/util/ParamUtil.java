// Stand-in for the host platform's preview parameters, read from the settings.
package kd.bos.form.attachment.util;

import java.util.HashMap;
import java.util.Map;

public class ParamUtil {
    public static String getPreviewType() {
        return System.getProperty("attachment.previewtype", "0");
    }

    public static String getOnlyOfficeJwtKey() {
        return System.getProperty("onlyoffice.jwtkey");
    }

    public static Map<String, Object> getWpsPublicParam(boolean flag) {
        return new HashMap<String, Object>(settings("wps."));
    }

    public static Map<String, String> getYzjParam() {
        return settings("yzj.");
    }

    public static boolean isWpsV3() {
        return Boolean.parseBoolean(System.getProperty("wps.v3", "false"));
    }

    private static Map<String, String> settings(String prefix) {
        Map<String, String> result = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                result.put(name, System.getProperty(name));
            }
        }
        return result;
    }
}
