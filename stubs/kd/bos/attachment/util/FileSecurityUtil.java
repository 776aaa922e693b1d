// Stand-in for the host platform's file security helpers.
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Strips line breaks from headers; close and delete accept null.
 */
public class FileSecurityUtil {
    public static String getSecurityHeader(String value) {
        return value == null ? null : value.replace("\r", "").replace("\n", "");
    }

    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed or gone
        }
    }

    public static void safeDeleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }
}
