package kd.bos.cache.tempfile;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * 可按下载链接读取的临时文件缓存
 */
public interface TempFileCacheDownloadable {

    /**
     * 按请求参数configKey、id读取临时文件，缺少参数或已过期时返回null
     */
    Content download(HttpServletRequest request);

    Content get(String configKey, String id);

    interface Content {
        String getFilename();

        InputStream getInputStream();
    }
}
