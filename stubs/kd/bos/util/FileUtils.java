// Stand-in for the host platform's file path check: refuses paths that climb with "..".
package kd.bos.util;

public class FileUtils {
    public static String checkFileUrl(String url) {
        if (url != null && url.contains("..")) {
            throw new IllegalArgumentException("illegal file url: " + url);
        }
        return url;
    }
}
