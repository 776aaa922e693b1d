// Stand-in for the host platform's temporary-file cache contract.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    String saveAsUrl(String name, byte[] data, int timeoutSeconds);

    boolean exists(String url);

    InputStream getInputStream(String url);

    boolean supportMock();
}
