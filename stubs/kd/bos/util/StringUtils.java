// Stand-in for the host platform's basic string helpers.
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
