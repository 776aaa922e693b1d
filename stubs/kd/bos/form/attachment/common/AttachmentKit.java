// Stand-in for the host platform's attachment helpers: fetching a URL and the custom previewable types.
package kd.bos.form.attachment.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import com.google.common.io.ByteStreams;

public class AttachmentKit {
    public static InputStream getInputStreamByUrl(String url, boolean flag) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new ByteArrayInputStream(ByteStreams.toByteArray(in));
        }
    }

    public static boolean isCustomExtExist(boolean flag, String ext) {
        return flag || Arrays.asList(System.getProperty("attachment.customexts", "").split(",")).contains(ext);
    }
}
