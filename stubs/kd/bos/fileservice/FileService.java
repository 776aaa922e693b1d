// Stand-in for the host platform's attachment file server: files in a local folder, and a small converter for previews.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import com.google.common.io.ByteStreams;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.service.attachment.FilePathService;
import kd.bos.url.UrlService;

/**
 * Resolves paths under property fileservice.root (default tmpdir/fileservice), dropping a leading
 * slash, and reads, writes, sizes and deletes files there, most methods wrapping IOException as
 * UncheckedIOException. Response downloads pass through the FilePathService class named by
 * property fileservice.ext. Previews accept only txt and the listed image and pdf extensions,
 * returning the stream with status NOT_NEED_CHANGE, plus for txt a charset guessed from a UTF-16
 * byte-order mark, else UTF-8 if it decodes, else GBK. WPS previews return the yzj.preview.url
 * setting with the encoded download URL appended as url, or an error map when that setting is
 * empty.
 */
public class FileService {
    private static final String PASS_THROUGH_EXT = ",pdf,png,jpg,jpeg,gif,bmp,svg,";

    private Path resolve(String path) {
        Path root = Paths.get(System.getProperty("fileservice.root", System.getProperty("java.io.tmpdir") + "/fileservice"));
        return root.resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public String upload(FileItem item) {
        Path target = resolve(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    public void download(String path, OutputStream out, String userAgent) throws IOException {
        Files.copy(resolve(path), out);
    }

    public void download(String path, HttpServletResponse response, String userAgent) throws IOException {
        try (InputStream in = getFileServiceExt().beforeWriteToResponse(path, getInputStream(path), userAgent)) {
            OutputStream out = response.getOutputStream();
            ByteStreams.copy(in, out);
            out.flush();
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getFileSize(String path) {
        try {
            return Files.size(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long maxUploadSize() {
        return Long.parseLong(System.getProperty("fileservice.maxuploadsize", "0"));
    }

    public void removePreview(String id) {
        // the converter stand-in keeps no preview files
    }

    public FilePathService getFileServiceExt() {
        try {
            return (FilePathService) Class.forName(System.getProperty("fileservice.ext", FilePathService.class.getName()))
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        return previewFromCache(fileName, path, userAgent, null);
    }

    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream in) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        if (!"txt".equals(ext) && !PASS_THROUGH_EXT.contains("," + ext + ",")) {
            return error("文件类型不支持转换：" + ext);
        }
        if (in == null) {
            in = getInputStream(path);
        }
        Map<String, Object> result = new HashMap<>();
        if ("txt".equals(ext)) {
            try {
                byte[] data = ByteStreams.toByteArray(in);
                result.put(PreviewParams.CHARSET.getEnumName(), detectCharset(data));
                in = new ByteArrayInputStream(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), in);
        return result;
    }

    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> setting) {
        return yzjUrl(setting, UrlService.getAttachmentDownloadUrl(path));
    }

    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream in,
            Map<String, String> setting) {
        return yzjUrl(setting, RequestContext.get().getClientFullContextPath() + path);
    }

    private Map<String, Object> yzjUrl(Map<String, String> setting, String downloadUrl) {
        String previewUrl = setting.get("yzj.preview.url");
        if (previewUrl == null || previewUrl.isEmpty()) {
            Map<String, Object> result = error("未配置预览服务地址");
            result.put(PreviewParams.DESCRIPTION.getEnumName(), "未配置预览服务地址");
            return result;
        }
        Map<String, Object> result = new HashMap<>();
        try {
            result.put(PreviewParams.RESULT.getEnumName(), previewUrl + "?url=" + URLEncoder.encode(downloadUrl, "UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.URL.getEnumName());
        return result;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(msg));
        return result;
    }

    private static String detectCharset(byte[] data) {
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }
}
