// Stand-in for the host platform's path decoder: URL-decodes a file path.
package kd.bos.fileservice.path;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DecodeFileFactory {
    public interface DecodeService {
        String getDecodeFilePath(String path);
    }

    public static DecodeService getDecodeService() {
        return path -> {
            try {
                return URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
