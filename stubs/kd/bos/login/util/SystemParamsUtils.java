// Stand-in for the host platform's custom system parameters: read from the settings.
package kd.bos.login.util;

public class SystemParamsUtils {
    public static String getCustomParam(String key) {
        return System.getProperty(key);
    }
}
