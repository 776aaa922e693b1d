/*
 * Serves temporary files from the shared temp-file cache over HTTP. print streams a file inline as
 * PDF, download streams it as an attachment after rate-limit, permission, one-time-link and expiry
 * checks, and remove only answers with a status. Each public action except testPut first offers
 * the request to CtsyActionDispatchServiceHelper, and if that check throws, the error is logged
 * and local handling goes on. print and download both need the cache from CacheFactory to
 * implement TempFileCacheDownloadable, which resolves the file from the request itself. Link state
 * lives in a distributed cache shared across servers, and download writes an operation log only
 * after the whole body is copied.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.svc.util.PermissionParam;
import kd.bos.web.actions.AttachmentAction;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;
import kd.bos.web.actions.utils.EncryptDownloadUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;

import org.apache.commons.collections4.MapUtils;

public class TempFileWebAction {
	
	private static Log log = LogFactory.getLog(TempFileWebAction.class);
    private static final String errorMessage = "{'success':'false';'errorCode':'NO Permission!'}";
    private static final String fileNotFoundMessage = "{'success':'false';'errorCode':'File NotFound'}";
    /**
     * Key prefix for redisCache and PermissionParam entries; dealDisposableUrl appends the id
     * parameter and, when given, the disposable parameter.
     */
    private static final String IS_LOSE_EFFICACY = "is_Lose_Efficacy";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    /**
     * Holds the per-link "false"/"true" strings that dealDisposableUrl reads and writes.
     */
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    /**
     * Sets application/pdf up front, but writeResponseJson replaces it with text/json on the error
     * paths. A KDException with code "NO Permission!" yields errorMessage. Any other KDException
     * is only logged and leaves content null, so the client gets fileNotFoundMessage instead.
     */
    public void print(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("tempfile print ctsy dispatch failed", e);
        }
        response.setContentType("application/pdf");

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The cast below depends on this interface; any other cache implementation fails the
        // request with a RuntimeException naming both classes.
        if(!(cache instanceof TempFileCacheDownloadable)) {
            throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
        }

        TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
        TempFileCacheDownloadable.Content content = null;
        try {
            content = downloader.download(request);
        } catch (KDException e) {
            log.error(e);
        	if(e.getErrorCode()!=null&&"NO Permission!".equals(e.getErrorCode().getCode())) {
        		writeResponseJson(response, errorMessage);
        		return;
        	}
        }
        if(content == null) {
            writeResponseJson(response, fileNotFoundMessage);
            return;
        }
        try {
            // URLEncoder turns spaces into '+', so "a b.pdf" is sent as "a+b.pdf" in both the
            // filename and filename* parameters.
            String encodeFileName = URLEncoder.encode(content.getFilename(), "UTF-8");
            String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s", encodeFileName, encodeFileName);
            response.setHeader("Content-Disposition", contentValue);

            // try-with-resources closes the input before the buffered output. A copy IOException
            // is only logged, together with the URI and query string.
            try(OutputStream out = new BufferedOutputStream(response.getOutputStream())) {
                try(InputStream input = content.getInputStream()) {
                    ByteStreams.copy(input, out);
                    out.flush();
                }
            }
        } catch (IOException e) {
            log.error(String.format("error when download %s", request.getRequestURI()+"?"+request.getQueryString()), e);
        }
    }

    /**
     * Checks run in a fixed order before any bytes are read: dispatch forwarding, the request
     * limit, the permission extension, then the temp-file check, the link state and the fetch.
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("tempfile download ctsy dispatch failed", e);
        }
        // A true result means the download limit is reached, and the client gets the limit tip
        // instead of the file.
        if (FileReqLimitUtil.checkLimitReq("download", 0)) {
            AttachmentAction.writeErrorMessage(response, AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
            return;
        }

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if(!(cache instanceof TempFileCacheDownloadable)) {
            throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
        }
        // Rebuilds the full requested URL, query string included, so the permission extension sees
        // it along with fId, appId and the TEMPFILE type.
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append("?").append(request.getQueryString());
        }
        FilePermissionParam filePermissionParam = new FilePermissionParam(request.getParameter("fId"), request.getParameter("appId"), url.toString(), FileTypeEnum.TEMPFILE,request);
        PermissionResult permissionResult = FilePermissionExtensionFactory.getFilePermissionExtension().checkPermission(filePermissionParam);
        if(!permissionResult.getHasPermission()){
            AttachmentAction.writeErrorMessage(response,permissionResult.getMsg());
            return;
        }
        TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
        TempFileCacheDownloadable.Content content = null;
        String fileName = request.getParameter("fileName");
        // Turns true only after a complete copy. The finally block reads it, so denied, missing,
        // failed and password-encrypted downloads are never logged.
        Boolean success = Boolean.FALSE;
        try {
            try {
                // dealDisposableUrl marks the link used or lowers its count before the file is
                // fetched, so a fetch that fails afterwards still uses up the link. If
                // AttachExceptionHandler does not handle a KDException, content stays null and the
                // not-found JSON is written.
                FilePremissionUtil.checkTempFile(request,Boolean.TRUE);
                dealDisposableUrl(request);
                content = downloader.download(request);
            } catch (KDException kdException) {
                log.error(kdException);
                if (AttachExceptionHandler.dealException(kdException, response)){
                    return;
                }
            }
            if (content == null) {
                writeResponseJson(response, fileNotFoundMessage);
                return;
            }
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/octet-stream");
            // A non-blank fileName parameter overrides the cached name. Either name then goes
            // through the action extension and FileSecurityUtil before reaching any header.
            if (StringUtils.isBlank(fileName)) {
                fileName = content.getFilename();
            }
            String agent = request.getHeader("USER-AGENT");
            fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
            // 判断是否为Firefox
            boolean isFireFox = (agent != null && agent.toLowerCase().indexOf("firefox") > 0);
            fileName = FileSecurityUtil.getSecurityHeader(fileName);
            // 设置文件名
            if (checkIsWpsEdit(request)) {
                response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
            } else if (isFireFox) {
                String rFileName = "=?UTF-8?B?" + new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8"))) + "?=";
                response.addHeader("Content-Disposition", "attachment;filename=" + rFileName);
            } else {
                String rFileName = URLEncoder.encode(fileName, "UTF-8");
                response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + rFileName.replaceAll("\\+", "%20"));
            }
            try(OutputStream out = new BufferedOutputStream(response.getOutputStream())) {
                try(InputStream tempInputStream = content.getInputStream()) {
                    String encryptPassword = request.getParameter("password");
                    // With a password, EncryptDownloadUtil writes the response itself. The
                    // watermark is skipped, and success stays false, so no log entry is made.
                    if (StringUtils.isNotBlank(encryptPassword)) {
                        EncryptDownloadUtil.encryptDownLoad(request, response, null, fileName, encryptPassword, tempInputStream);
                        return;

                    }
                    // The result may be a watermarked replacement of the cached stream.
                    InputStream is = addWaterMark(fileName,request, tempInputStream);
                    ByteStreams.copy(is, out);
                    out.flush();
                    success = Boolean.TRUE;
                }
            } catch (IOException e) {
                log.error(String.format("error when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
            }
        } finally {
            doFileDownloadLog(success, request, fileName);
        }


    }
    /**
     * Builds the key from the prefix, the id and the optional disposable parameter; id 42 with
     * disposable "abc" gives "is_Lose_Efficacy42abc". A missing id is concatenated as "null".
     * Violations are raised as KDException, which download hands to AttachExceptionHandler.
     */
    private void dealDisposableUrl(HttpServletRequest request) {
        String id = IS_LOSE_EFFICACY + request.getParameter("id");
        String disposable = request.getParameter("disposable");
        String status;
        if (StringUtils.isNotEmpty(disposable)) {
            id += disposable;
        }
        // A stored "false" means an issued, unused single-use link, which is allowed once and
        // flipped to "true". A stored "true" means the link was already used and is rejected.
        // Anything else falls through to the PermissionParam limits.
        status = (String) redisCache.get(id);
        if (StringUtils.equals("false", status)) {
            //第一次下载修改redis状态
            redisCache.put(id, "true");
        } else if (StringUtils.equals("true", status)) {
            throw new KDException(new ErrorCode("Invalid Path!"
                    , ResManager.loadKDString("文件下载链接失效！", "AttachmentAction_29", BOS_ATTACHMENT)));
        } else {
            Map<String, Object> permissionParam = PermissionParam.getPermissionParam(id);
            // If there are no stored parameters for this key, the download goes ahead without
            // limits.
            if (MapUtils.isEmpty(permissionParam)) {
                //无法获取缓存
                return;
            }
            Object countObj = permissionParam.get("count");
            Object disableTimeObj = permissionParam.get("disableTime");
            // disableTime is an epoch-millisecond deadline; zero or below means no expiry. Only a
            // Long value is checked.
            if (disableTimeObj instanceof Long) {
                long disableTime = (long) disableTimeObj;
                if (disableTime > 0 && new Date().getTime() > disableTime) {
                    throw new KDException(new ErrorCode("timeout!"
                            , ResManager.loadKDString("链接已超时！", "AttachmentAction_34", BOS_ATTACHMENT)));
                }
            }
            // count is the number of downloads left, and only an Integer value is enforced. With
            // count 1 the request passes and 0 is stored, so the next request gets the timeout
            // error.
            if (countObj instanceof Integer) {
                int count = (int) countObj;
                if (count < 1) {
                    throw new KDException(new ErrorCode("timeout!"
                            , ResManager.loadKDString("链接已超时！", "AttachmentAction_34", BOS_ATTACHMENT)));
                }
                count--;
                permissionParam.put("count", count);
                PermissionParam.updatePermissionParam(id, permissionParam);
            }
        }
    }
    /**
     * Requests with source=preview never get a watermark. Otherwise WaterMarkKit decides from the
     * file name, the request and whether it came from OnlyOffice, and the original stream is
     * returned when no watermark is added.
     */
    private InputStream addWaterMark(String fileName,HttpServletRequest request,InputStream tempInputStream) {
        boolean isFromYunPan = StringUtils.equals(request.getParameter("source"),"preview");
        boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
        boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request, fromOnlyOffice);
        if (isAddDownloadWaterMark && !isFromYunPan) {
            tempInputStream = WaterMarkKit.addWaterMark(request, fileName, tempInputStream);
        }
        return tempInputStream;
    }
    private void  doFileDownloadLog(Boolean success,HttpServletRequest request,String fileName){
        if (success) {
            FileOperationLog.getInstance().createAttachLog(request, fileName);
        }
    }

    /**
     * fileHeader must be exactly "1"; an absent or other value keeps the agent-based header
     * choice.
     */
    private boolean checkIsWpsEdit(HttpServletRequest request) {
        String fileHeader = request.getParameter("fileHeader");
        return StringUtils.equals("1", fileHeader);
    }
    /**
     * Replaces any content type set earlier. Closing the writer also closes the response output
     * stream, so nothing more can be written after this call.
     */
    public void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
        response.setContentType("text/json;charset=utf-8");
        try(Writer writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),
        		"utf-8")) {
            writer.write(result.toString());
            writer.flush();
        }
    }

    /**
     * Saves the content parameter's UTF-8 bytes under filename for 1000*60*5 = 300000 ms, five
     * minutes, and returns the URL from saveAsUrl in the body.
     */
    public void testPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String content = request.getParameter("content");
        String filename = request.getParameter("filename");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = cache.saveAsUrl(filename, content.getBytes(Charsets.UTF_8), 1000*60*5);
        String result = "{'success':'true';'url':"+url+"}";
        this.writeResponseJson(response, result);
    }

    public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("tempfile remove ctsy dispatch failed", e);
        }
        // Once the request is not forwarded, the reply is always this fixed success status, and
        // the cache is left untouched.
        String result = "{\"status\":\"success\"}";
        this.writeResponseJson(response, result);
    }
}
