// Stand-in for the host platform's file-service extension point: hands streams on unchanged.
package kd.bos.service.attachment;

import java.io.InputStream;
import java.util.Map;

public class FilePathService {
    public InputStream beforeWriteToResponse(String originalPath, InputStream in, String userAgent) {
        return in;
    }

    public Map<String, Object> beforeWrite(String path, InputStream in, String userAgent, Map<String, Object> params) {
        params.put("returnInputStream", beforeWriteToResponse(path, in, userAgent));
        return params;
    }
}
