// Stand-in for the host platform's WPS and OnlyOffice callbacks: file info, notifications and saving an edited document.
package kd.bos.service.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

public class PreviewCallBackService {
    private static final Log log = LogFactory.getLog(PreviewCallBackService.class);

    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getParameter("path");
        Map<String, Object> file = new HashMap<>();
        file.put("name", path.substring(path.lastIndexOf('/') + 1));
        file.put("size", FileServiceFactory.getAttachmentFileService().getFileSize(path));
        file.put("download_url", UrlService.getAttachmentDownloadUrl(path));
        Map<String, Object> result = new HashMap<>();
        result.put("file", file);
        ActionUtil.writeResponseJson(response, JSON.toJSONString(result));
    }

    public static void onNotifyForWps(HttpServletRequest request) throws IOException {
        log.info("wps notify " + new String(ByteStreams.toByteArray(request.getInputStream()), StandardCharsets.UTF_8));
    }

    public static void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject body = JSON.parseObject(new String(ByteStreams.toByteArray(request.getInputStream()), StandardCharsets.UTF_8));
        int status = body.getIntValue("status");
        if (status == 2 || status == 6) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream in = new URL(body.getString("url")).openStream()) {
                String path = request.getParameter("path");
                fileService.upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path, in));
            }
        }
        ActionUtil.writeResponseJson(response, "{\"error\":0}");
    }
}
