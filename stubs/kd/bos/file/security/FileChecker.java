// Stand-in for the host platform's upload type check: refuses the types of setting upload.forbidden.types, or those outside a white list.
package kd.bos.file.security;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileChecker {
    public static FileCheckResult isForbidUpload(InputStream in, List<String> whiteTypes, String fileName, boolean flag) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        List<String> forbidden = Arrays.asList(System.getProperty("upload.forbidden.types", "exe,bat,cmd,sh")
                .toLowerCase(Locale.ENGLISH).split(","));
        boolean allowed = !forbidden.contains(ext) && (whiteTypes.isEmpty() || whiteTypes.contains(ext));
        return new FileCheckResult(allowed, fileName);
    }

    public static InputStream addSecurityWaterMark(String fileName, InputStream in) {
        return in;
    }
}
