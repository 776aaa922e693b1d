// Stand-in for the host platform's temporary-file cache: files kept in memory until they expire; "tempfile.mock" links serve a file-service path.
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import com.google.common.io.ByteStreams;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Keeps saved bytes in a map under a random 32-hex id and returns a relative tempfile/download.do
 * URL carrying configKey and id; lookups by URL or by request parse those two parameters. An entry
 * past its expiry is removed when read and gives null. With configKey tempfile.mock the id is
 * looked up in the sessionless cache as a file-service path, served only while that file exists.
 */
public class MemoryTempFileCache implements TempFileCache, TempFileCacheDownloadable {
    private static final String CONFIG_KEY = "tempfile.memory";
    private static final String MOCK_CONFIG_KEY = "tempfile.mock";
    private static final Pattern CONFIG_KEY_PARAM = Pattern.compile("configKey=([^&]+)");
    private static final Pattern ID_PARAM = Pattern.compile("[?&]id=([^&]+)");
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final DistributeSessionlessCache sessionlessCache;

    public MemoryTempFileCache(DistributeSessionlessCache sessionlessCache) {
        this.sessionlessCache = sessionlessCache;
    }

    @Override
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(name, ByteStreams.toByteArray(in), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        entries.put(id, new Entry(name, data, System.currentTimeMillis() + timeoutSeconds * 1000L));
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }

    @Override
    public boolean exists(String url) {
        return find(url) != null;
    }

    @Override
    public InputStream getInputStream(String url) {
        Content content = find(url);
        return content == null ? null : content.getInputStream();
    }

    @Override
    public boolean supportMock() {
        return Boolean.parseBoolean(System.getProperty("tempfile.supportmock", "false"));
    }

    @Override
    public Content download(HttpServletRequest request) {
        return get(request.getParameter("configKey"), request.getParameter("id"));
    }

    @Override
    public Content get(String configKey, String id) {
        if (configKey == null || id == null) {
            return null;
        }
        if (MOCK_CONFIG_KEY.equals(configKey)) {
            Object path = sessionlessCache.get(id);
            if (path == null || !FileServiceFactory.getAttachmentFileService().exists(path.toString())) {
                return null;
            }
            String filePath = path.toString();
            return new Content() {
                public String getFilename() {
                    return filePath.substring(filePath.lastIndexOf('/') + 1);
                }

                public InputStream getInputStream() {
                    return FileServiceFactory.getAttachmentFileService().getInputStream(filePath);
                }
            };
        }
        Entry entry = entries.get(id);
        if (entry != null && entry.expiry < System.currentTimeMillis()) {
            entries.remove(id);
            return null;
        }
        return entry;
    }

    private Content find(String url) {
        Matcher configKey = CONFIG_KEY_PARAM.matcher(url);
        Matcher id = ID_PARAM.matcher(url);
        return configKey.find() && id.find() ? get(configKey.group(1), id.group(1)) : null;
    }

    private static class Entry implements Content {
        private final String filename;
        private final byte[] data;
        private final long expiry;

        Entry(String filename, byte[] data, long expiry) {
            this.filename = filename;
            this.data = data;
            this.expiry = expiry;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
