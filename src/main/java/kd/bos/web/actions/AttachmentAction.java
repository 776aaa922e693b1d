package kd.bos.web.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.grapecity.documents.excel.Workbook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.attachment.manage.AttachStatus;
import kd.bos.attachment.util.AttachExceptionHandler;
import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.file.security.FileCheckResult;
import kd.bos.file.security.FileChecker;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.JsonUtil;
import kd.bos.fileservice.watermark.IWatermarkHandler;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.attachment.util.SupportPreviewTypeConstant;
import kd.bos.form.watermark.common.WaterMarkKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.util.SystemParamsUtils;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.service.attachment.PreviewCallBackService;
import kd.bos.service.attachment.extend.action.FileActionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionExtensionFactory;
import kd.bos.service.attachment.extend.permission.FilePermissionParam;
import kd.bos.service.attachment.extend.permission.FileTypeEnum;
import kd.bos.service.attachment.extend.permission.IFilePermissionExtension;
import kd.bos.service.attachment.extend.permission.PermissionResult;
import kd.bos.servicehelper.AttachmentPersistenceUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.FileRecord;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.util.FileRecordUtil;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.preview.WpsPreviewHandle;
import kd.bos.svc.attachment.service.KKFileViewPreviewService;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;
import kd.bos.svc.attachment.service.impl.KKFileViewPreviewServiceImpl;
import kd.bos.svc.attachment.wps.pri.WpsPrivateHandle;
import kd.bos.svc.attachment.wps.pri.dto.Watermark;
import kd.bos.svc.attachment.wps.v3.WpsV3Handle;
import kd.bos.svc.attachment.yozo.YozoDocumentHandle;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.util.FileUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.handler.HandleFactory;
import kd.bos.web.actions.utils.AttachmentUtil;
import kd.bos.web.actions.utils.CtsyActionDispatchServiceHelper;
import kd.bos.web.actions.utils.EncryptDownloadUtil;
import kd.bos.web.actions.utils.FileOperationLog;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.bos.web.actions.utils.FileReqLimitUtil;
import kd.bos.web.actions.utils.FileUploadUrlUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.io.IOUtils;

/**
 * 附件UploadAction
 * 
 *
 */
public class AttachmentAction {

    /**
     * Instance-level map keys: URL is the key of the upload0 result, MOBILELOCAL is compared with
     * the upload type, and TEMP_URL and SIZE are the two keys of the map returned by save2TempUrl.
     */
    private final String URL = "url";
    private final String MOBILELOCAL = "mobilelocal";
    private final String TEMP_URL = "tempUrl";
    private final String SIZE = "size";
    private static Log log = LogFactory.getLog(AttachmentAction.class);
    private static final String ERROR = "error";
    private static final String FILE_NAME = "fileName";
    private static final String BOS_WEBACTIONS = "bos-webactions";
    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String USER_AGENT = "USER-AGENT";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_LENGTH = "Content-Length";
    private static final String UTF_8 = "UTF-8";
    private static final String STATUS = "status";
    private static final String DESCRIPTION = "description";
    private static final String CODE = "code";
    private static final String SUCCESS = "success";
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
    /**
     * ANDORID and ANDROID are both matched against the user agent; either match selects the quoted
     * ATTACHMENT_FILENAME form of Content-Disposition.
     */
    private static final String ANDORID = "Andorid";
    private static final String ANDROID = "Android";
    /**
     * The quoted form needs a closing '"' appended by each caller, while the filename*= form
     * carries a percent-encoded UTF-8 name with no closing quote.
     */
    private static final String ATTACHMENT_FILENAME = "attachment;filename=\"";
    private static final String ATTACHMENT_FILENAME_UTF8 = "attachment;filename*=UTF-8''";

    /**
     * Prefix for distributed-cache keys; uploadFile4Mobile appends the tempFileId cut from the
     * temp URL and stores the client's localId under it.
     */
    private static final String LOCAL_ID_KEY = "AttachmentAction:uploadFile:localIds:";
    /**
     * Substrings searched in the User-Agent header by isIEBrowser; any single hit counts as an
     * IE-family browser.
     */
    private static final String[] IEBrowserSignals = {"MSIE", "Trident", "Edge"};

    /**
     * Accepted as a download URL prefix in checkDownloadUrl, in addition to the configured yzjurl
     * parameter.
     */
    private static final String KINGDEEYUNPAN = "https://www.yunzhijia.com";
    private static final String IMG_EXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";
    private static final String PDF_EXT = "pdf";
    /**
     * Marker substring for temp-file URLs: isTempFile tests for it, and getPathfromTempDownloadUrl
     * keeps the URL from this marker onward.
     */
    private static final String TEMPFILE_DOWNLOAD_DO_CONFIG_KEY = "tempfile/download.do?configKey";


    /**
     * Shared by all instances; it holds entries under LOCAL_ID_KEY prefixes (mobile uploads) and
     * under bare UUID keys (createMockUrl), each put with a TTL.
     */
    private static DistributeSessionlessCache redisCache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
                    new DistributeCacheHAPolicy(true, true));

    /**
     * Used by most file-service calls in this class; spreadJsPreview, downloadAll and save2TempUrl
     * call FileServiceFactory directly instead.
     */
    protected static FileService getFileService() {
        return FileServiceFactory.getAttachmentFileService();
    }

    /**
     * A new preview service object is built on every call; no instance is cached.
     */
    private static KKFileViewPreviewService getKKFileViewPreviewService() {
        return new KKFileViewPreviewServiceImpl();
    }

    /**
     * Every permission check and every registration of an uploaded URL with the permission system
     * goes through this extension.
     */
    protected static IFilePermissionExtension getFilePermissionExtension() {
        return FilePermissionExtensionFactory.getFilePermissionExtension();
    }

    /**
     * Sentinel error code: helpers that have already written an error response throw a
     * KDBizException carrying this exact instance, and preview compares it by reference, so it
     * only matches exceptions raised through this same AttachmentAction object.
     */
    private ErrorCode returnErrorCode = new ErrorCode("return", "do return");

    /**
     * Returns "false" when there is no suffix, the BAD_EXT name when the suffix is neither a known
     * nor a custom allowed extension, otherwise the suffix's mapped content type, or null when
     * none is mapped. For example "a.pdf" yields the mapped type and "readme" yields "false".
     */
    private String getContentType(String fileName) {
        Optional<String> fileSuffix = this.getFileSuffix(fileName);
        if (!fileSuffix.isPresent()) {
            return "false";
        }
        boolean flag = FileUtil.isExtExist(fileSuffix.get());
        flag = AttachmentKit.isCustomExtExist(flag, fileSuffix.get());
        if (!flag) {
            return PreviewParams.BAD_EXT.getEnumName();
        }
        Optional<String> fileContentType =
                FileContentTypeFactory.getFileContentTypeBySuffix(fileSuffix.get());
        return fileContentType.orElse(null);
    }

    /**
     * Returns the text after the last dot. "a.b.pdf" gives "pdf"; "report." and "readme" give
     * empty, so callers treat both as having no extension.
     */
    private Optional<String> getFileSuffix(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index < 0 || index == fileName.length() - 1) {
            return Optional.empty();
        }
        return Optional.of(fileName.substring(fileName.lastIndexOf('.') + 1));
    }

    /**
     * 附件预览
     */
    public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Any KDBizException from doPreview is either the sentinel (response already written, so
        // return quietly) or rewrapped with its own error code and rethrown.
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            doPreview(request, response);
        } catch (KDBizException e) {
            // Reference comparison is intended: only the returnErrorCode object of this instance
            // marks an already-handled error.
            if (e.getErrorCode() == returnErrorCode) {
                return;
            }
            throw new KDBizException(e, e.getErrorCode());
        }
    }

    private void doPreview(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Installs a fresh OperationContext for the preview operation before any service call
        // reads it.
        setOperationContext("bos", "", "", "preview", "preview");
        // The permission item attribute is set before the path handler runs on the same request.
        request.setAttribute("permItem", "2NJ5VA7D2ONF");
        // Throws the sentinel if path resolution fails and the error was written, or if the path
        // is blank; getFileName also throws it when no file name can be derived.
        String path = getPathFromRequest(request, response);
        String fileName = getFileName(request, response, path);
        // previewType selects the backend: "1" yzjPreView, "5" customPreView, "21" wpsPreView, "4"
        // yozoPreView, "22" wpsPrivatePreview, "3" onlyOfficePreview, and below "6" the
        // getKKFileViewPreviewService path; any other value goes to the generic converter.
        String previewType = ParamUtil.getPreviewType();
        Optional<String> fileSuffix = getFileSuffix(fileName);
        Map<String, String> customParameterFromCache = SystemParamServiceHelper
                .loadCustomParameterFromCache(new CustomParam());
        // The SPREAD_JS_PREVIEW custom parameter only applies when the suffix is xls or xlsx in
        // any case: "Book.XLSX" qualifies, "Book.csv" does not.
        boolean spreadJsPreview = Boolean.parseBoolean(customParameterFromCache.get("SPREAD_JS_PREVIEW")) && fileSuffix.isPresent()
                && (fileSuffix.get().equalsIgnoreCase("xls")
                || fileSuffix.get().equalsIgnoreCase("xlsx"));
        boolean yzjPreView = "1".equals(previewType);
        boolean customPreView = "5".equals(previewType);
        boolean wpsPreView = "21".equals(previewType);
        boolean yozoPreView = "4".equals(previewType);
        boolean wpsPrivatePreview = "22".equals(previewType);
        boolean onlyOfficePreview  = "3".equals(previewType);
        String formId = request.getParameter("fId");
        Map<String, Object> result;
        // For a supported suffix this branch answers with a token map and returns; for an
        // unsupported one it resets previewType to "0" and continues to the generic path.
        if (onlyOfficePreview){
            boolean supportPreview = false;
            if (fileSuffix.isPresent()) {
                String fileExt = fileSuffix.get();
                // Case-insensitive match against
                // SupportPreviewTypeConstant.onlyOfficeSupportPreview; a file with no suffix is
                // never supported.
                for (String ext : SupportPreviewTypeConstant.onlyOfficeSupportPreview) {
                    if (ext.equalsIgnoreCase(fileExt)) {
                        supportPreview = true;
                        break;
                    }
                }
            }
            if (supportPreview){
                String param = request.getParameter("onlyOfficeData");
                Map<String, Object> onlyOfficeResult = new HashMap<>(2);
                // A token is only signed when the client sent onlyOfficeData and a JWT key is
                // configured; its expiry is now plus 24*60*60*1000 = 86,400,000 ms.
                if (StringUtils.isNotBlank(param)){
                    Map<String,Object> params = SerializationUtils.fromJsonString(param, Map.class);
                    String key = ParamUtil.getOnlyOfficeJwtKey();
                    if (StringUtils.isNotBlank(key)){
                        String token = AttachmentCommonUtils.generateJWTByMapParameters(params,key,System.currentTimeMillis()+24*60*60*1000L,false);
                        onlyOfficeResult.put(STATUS, SUCCESS);
                        onlyOfficeResult.put("token",token);
                        dealPreviewResult(response, onlyOfficeResult,previewType);
                        return;
                    }
                }
                // Without data or key the response still reports success but with an empty token.
                onlyOfficeResult.put(STATUS, SUCCESS);
                onlyOfficeResult.put("token", "");
                dealPreviewResult(response, onlyOfficeResult,previewType);
                return;
            }else {
                // Resetting previewType makes the later backend checks that compare it skip, and
                // makes dealPreviewResult ignore its pass-through branch for this type.
                previewType = "0";
            }
        }
        // The handler's map must contain a Boolean "support" entry, which is unboxed here; false
        // falls back to the generic path with previewType "0".
        if (wpsPrivatePreview) {
            Watermark watermarkInfo = AttachmentUtil.getWatermarkForWpsPreview(formId);
            Map<String, Object> wpsPreviewResult = WpsPrivateHandle
                .createWpsPreViewResult(path, watermarkInfo);
            if ((Boolean) wpsPreviewResult.get("support")) {
                dealPreviewResult(response, wpsPreviewResult,previewType);
                return;
            } else {
                previewType = "0";
            }
        }
        if (wpsPreView) {
            Watermark watermarkInfo = AttachmentUtil.getWatermarkForWpsPreview(formId);
            Map<String, Object> wpsPreviewResult ;
            // ParamUtil.isWpsV3 picks WpsV3Handle; otherwise WpsPreviewHandle gets the public
            // parameters from ParamUtil.getWpsPublicParam(true). Both receive the watermark
            // derived from the fId form.
            if (ParamUtil.isWpsV3()) {
                wpsPreviewResult = WpsV3Handle.getPreviewResult(path, watermarkInfo);
            } else {
                wpsPreviewResult = WpsPreviewHandle.createWpsPreViewResult(path,
                    ParamUtil.getWpsPublicParam(true), watermarkInfo);
            }
            if ((Boolean) wpsPreviewResult.get("support")) {
                dealPreviewResult(response, wpsPreviewResult,previewType);
                return;
            } else {
                previewType = "0";
            }
        }
        // Watermark settings for this branch come from the fId form; an unsupported file again
        // resets previewType to "0".
        if (yozoPreView) {
            Map<String, Object> watermarkForYozo = AttachmentUtil
                .getWatermarkForYozoPreview(formId);
            Map<String, Object> yozoPreviewResult = YozoDocumentHandle
                .createYozoPreViewResult(fileName, path, watermarkForYozo);
            if ((Boolean) yozoPreviewResult.get("support")) {
                dealPreviewResult(response, yozoPreviewResult,previewType);
                return;
            } else {
                previewType = "0";
            }
        }

        // isFromCache="true" means the path points into the temporary file cache rather than
        // attachment storage.
        String isFromCache = request.getParameter("isFromCache");
        String userAgent = request.getHeader(USER_AGENT);
        KKFileViewPreviewService kkFileViewPreviewService = getKKFileViewPreviewService();
        // The "6" backend is used only when the suffix exists and the service reports it as
        // supported; otherwise the generic converter below runs, even for type "6".
        if ("6".equals(previewType)
            && fileSuffix.isPresent()
            && kkFileViewPreviewService.isSupportFileType(fileSuffix.get())) {
            KKFileViewPreviewArgs previewArgs =new KKFileViewPreviewArgs(
                fileName, path, userAgent,
                WaterMarkKit.getWaterMarkMap(fileName, formId, true));
            result = kkFileViewPreviewService.getPreviewResult(previewArgs);
        } else {
            // For cached files the path is encrypted before the cache stream is looked up, so both
            // the lookup and the converter receive the encrypted form.
            path = tryEncryPath(request, path);
            Optional<InputStream> cacheInputStream = createCacheInputStream(request, path);
            // 获取预览结果
            result = getPreViewResult(path, cacheInputStream, fileName, ParamUtil.getYzjParam(),
                isFromCache, yzjPreView, customPreView, spreadJsPreview, userAgent);
            // dealWaterMark may alter the result; its boolean outcome decides later whether text
            // files are sent as application/pdf.
            boolean isAddWaterMark = WaterMarkKit.dealWaterMark(request, fileName, result, true);
            // A null content type (suffix known but unmapped) skips validation, Content-Type and
            // Content-Disposition entirely.
            String contentType = getContentType(fileName);
            if (contentType != null) {
                // Throws the sentinel after writing an error for "false" or "badExt", so the
                // headers below are only added for previewable types.
                validateContentType(response, fileName, contentType);
                injectReponseCharset(request, response, result, isAddWaterMark, contentType);
                // The name passes through getSecurityHeader before URL encoding into an inline
                // Content-Disposition, so the browser displays rather than saves it.
                fileName = FileSecurityUtil.getSecurityHeader(fileName);
                response.addHeader("Content-Disposition", "inline;filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");
            }
        }

        // 预览结果处理
        dealPreviewResult(response, result,previewType);
    }

    // 获取预览结果
    private Map<String, Object> getPreViewResult(String path, Optional<InputStream> cacheInputStream,
        String fileName, Map<String, String> setting, String isFromCache, boolean yzjPreView,
        boolean customPreview, boolean spreadJsPreview, String userAgent) {
        // 调用预览接口
        if (yzjPreView || customPreview) {
            // 云之家预览
            return preViewAboutYZJ(path, cacheInputStream.orElse(null), fileName, setting,
                isFromCache, userAgent);
        } else if (spreadJsPreview) {
            // The spreadsheet result is only returned on SPREADJS_SUCCESS; on error the method
            // falls through to the generic converter.
            Map<String, Object> result = spreadJsPreview(path, cacheInputStream.orElse(null),
                isFromCache);

            if (result.get(PreviewParams.STATUS.getEnumName())
                .equals(PreviewParams.SPREADJS_SUCCESS.getEnumName())) {
                return result;
            }
        }
        // Default path for every other case, including a failed spreadsheet conversion.
        return yunPanConvertPreview(path, cacheInputStream.orElse(null), fileName, isFromCache,
            userAgent);
    }

    private Map<String, Object> spreadJsPreview(String path, InputStream cacheInputStream,
        String isFromCache) {
        Map<String, Object> result = new HashMap<>();
        // The method closes the stream only when it opened it from file storage; a cache stream
        // belongs to the caller and is left open.
        InputStream inputStream =
            Boolean.parseBoolean(isFromCache) ? cacheInputStream
                : FileServiceFactory.getAttachmentFileService().getInputStream(path);
        try {
            // The whole workbook is loaded and serialized to JSON in memory; dealPreviewResult
            // later parses this JSON into a map under "data".
            Workbook workbook = new Workbook();
            workbook.open(inputStream);
            String json = workbook.toJson();
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.SPREADJS_SUCCESS.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), json);
        } catch (Exception e) {
            // Any failure is logged and reported as an ERROR status, which getPreViewResult treats
            // as the signal to try the converter.
            Map<String, Object> resultMsg = ExceptionUtil.setErrorInfo(e.getMessage());
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), resultMsg);
            log.error("spreadJsPreview fail --- goto yunPanConvert", e);
        } finally {
            if (!Boolean.parseBoolean(isFromCache)) {
                FileSecurityUtil.safeClose(inputStream);
            }
        }
        return result;
    }

    private String getPathFromRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String path = "";
        try {
            // If the handler throws and dealException wrote a response, the sentinel is thrown; if
            // not, path stays "" and validatePath rejects it.
            path = HandleFactory.getHandle(request).handler(request);
        } catch (KDException e) {
            if (AttachExceptionHandler.dealException(e, response)) {
                throw new KDBizException(e, returnErrorCode);
            }
        }
        // 非法性检查
        validatePath(request, response, path);
        return path;
    }

    /**
     * 注入responseType
     */
    private void injectReponseCharset(HttpServletRequest request, HttpServletResponse response,
        Map<String, Object> result, boolean hasWaterMark, String contentType) {
        // Only text/plain gets a charset computed from the preview result; every other type is set
        // on the response as given.
        if ("text/plain".equals(contentType)) {
            injectResponseCharsetIfContentTypeIsText(request, response, result, hasWaterMark);
        } else {
            response.setContentType(contentType);
        }
    }

    private void injectResponseCharsetIfContentTypeIsText(HttpServletRequest request,
        HttpServletResponse response, Map<String, Object> result, boolean hasWaterMark) {
        // Charset mapping: GBK becomes ANSI unless the browser is IE, UTF-16LE becomes UNICODE,
        // UTF-16BE becomes UNICODE_BIG_ENDIAN, and anything else becomes the UTF_8 name. An empty
        // charset leaves Content-Type unset.
        String charset = (String) result.get(PreviewParams.CHARSET.getEnumName());
        if (StringUtils.isNotEmpty(charset)) {
            switch (charset) {
                case "GBK": {
                    // IE keeps the raw "GBK" name.
                    if (isIEBrowser(request)) {
                        break;
                    }
                    charset = PreviewParams.ANSI.getEnumName();
                    break;
                }
                case "UTF-16LE": {
                    charset = PreviewParams.UNICODE.getEnumName();
                    break;
                }
                case "UTF-16BE": {
                    charset = PreviewParams.UNICODE_BIG_ENDIAN.getEnumName();
                    break;
                }
                default: {
                    charset = PreviewParams.UTF_8.getEnumName();
                    break;

                }
            }
            // 如果有水印，contentType为application/pdf
            if (hasWaterMark) {
                response.setContentType("application/pdf;charset=" + charset);
            } else {
                response.setContentType("text/plain;charset=" + charset);
            }
        }
    }

    private void validateContentType(HttpServletResponse response, String fileName,
            String contentType) throws IOException {
        // Writes a localized error JSON then throws the sentinel; any other value passes silently.
        if ("false".equals(contentType)) {
            Map<String, Object> result = ExceptionUtil
                    .setErrorInfo(ResManager.loadKDString("文件后缀名不存在",
                            "AttachmentAction_2",
                            BOS_WEBACTIONS));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        } else if ("badExt".equals(contentType)) {
            // The message shows the suffix including the dot, e.g. ".xyz" for "a.xyz"; reaching
            // this branch implies the name contains a dot.
            Map<String, Object> result = ExceptionUtil.setErrorInfo(String.format(
                    ResManager.loadKDString("文件类型不支持预览：%s", "AttachmentAction_3",
                            BOS_ATTACHMENT),
                    fileName.substring(fileName.lastIndexOf('.'))));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
    }

    /**
     * 私有方法， 负责web to kss的方法实现
     * 
     * @param path
     * @return
     */
    private Map<String, Object> preViewAboutYZJ(String path, InputStream cacheInputStream,
        String fileName, Map<String, String> setting, String isFromCache, String userAgent) {
        // Both branches send the yzj setting map to the file service; the cache variant also gets
        // the already opened cache stream.
        log.info(
            "kd.bos.web.actions.AttachmentAction.preViewAboutYZJ --- YzjConfig --- " + setting);
        Map<String, Object> result;
        if (Boolean.parseBoolean(isFromCache)) {
            result = getFileService().previewFromCacheWPS(fileName, path, userAgent,
                cacheInputStream, setting);
        } else {
            result = getFileService().previewWPS(fileName, path, userAgent, setting);
        }
        return result;
    }

    private Map<String, Object> yunPanConvertPreview(String path, InputStream cacheInputStream,
        String fileName, String isFromCache, String userAgent) {
        Map<String, Object> result;
        // The cache variant reads from the supplied stream; otherwise the file service loads the
        // file by path itself.
        if (Boolean.parseBoolean(isFromCache)) {
            result = getFileService().previewFromCache(fileName, path, userAgent, cacheInputStream);
        } else {
            result = getFileService().preview(fileName, path, userAgent);
        }
        return result;
    }

    private String getFileName(HttpServletRequest request, HttpServletResponse response, String path)
            throws IOException {
        // The name comes from the temp cache entry when isFromCache is true, otherwise from the
        // last path segment; an empty result is rejected.
        String isFromCache = request.getParameter("isFromCache");
        String fileName;
        if (Boolean.parseBoolean(isFromCache)) {
            fileName = getFileNameFromCache(response, path);
        } else {
            fileName = getFileNameFromPath(path);
        }
        validateFileName(response, fileName);
        return fileName;
    }

    private String getFileNameFromCache(HttpServletResponse response, String path)
            throws IOException {
        // A cache error message is written as error JSON and the sentinel is thrown; otherwise the
        // cached file name is returned.
        Map<String, Object> fileInfoFromCache = getFileInfoFromCache(path);
        String errorInfo = (String) fileInfoFromCache.get(ERROR);
        if (StringUtils.isNotBlank(errorInfo)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(errorInfo);
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
        return (String) fileInfoFromCache.get(FILE_NAME);
    }

    /**
     * "/a/b/report.pdf" gives "report.pdf"; a path ending in "/" gives "", which validateFileName
     * rejects.
     */
    private String getFileNameFromPath(String path) {
        // 截取路径中最后一个/之后的文件名
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void validateFileName(HttpServletResponse response, String fileName)
            throws IOException {
        // Writes the error JSON first, then throws the sentinel so preview stops without writing
        // again.
        if (StringUtils.isEmpty(fileName)) {
            Map<String, Object> result = ExceptionUtil.setErrorInfo(
                    ResManager.loadKDString("请求的path中未包含文件信息,文件名不存在",
                            "AttachmentAction_1",
                            BOS_WEBACTIONS));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }

    }

    /**
     * 判断附件下载地址是否合法
     *
     * @param response
     * @param downloadUrl 附件地址
     * @return true:合法 false:非法
     * @throws IOException
     */
    private boolean checkDownloadUrl(HttpServletResponse response, String downloadUrl)
            throws IOException {
        // 开关关闭 不需要下载地址校验
        if (StringUtils.isBlank(downloadUrl) || !getCheckuploadurl()) {
            // Returns true (allowed) for a blank URL or when the checkuploadurl switch is off or
            // missing.
            return true;
        }
        // An unset yzjurl parameter also disables the check, since getYZJUrl returns "" for it.
        String yzjUrl = getYZJUrl();
        if (StringUtils.isBlank(yzjUrl)) {
            return true;
        }
        // 下载地址与云之家地址匹配
        if (downloadUrl.startsWith(yzjUrl)) {
            return true;
        }
       // 下载地址与云之家地址匹配
        if (downloadUrl.startsWith(KINGDEEYUNPAN)) {
	    return true;
        }

        // Reaching here means no accepted prefix matched; the error JSON is written and false
        // tells the caller to stop.
        String errorMsg = ResManager.loadKDString("附件上传域名校验不通过，系统不允许上传。",
                "AttachmentAction_6", BOS_ATTACHMENT);

        writeErrorMessage(response, errorMsg);

        return false;
    }

    /**
     * Only cache paths are encrypted; storage paths are returned unchanged.
     */
    private String tryEncryPath(HttpServletRequest request, String path) {
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            path = EncreptSessionUtils.encryptSession(path);
        }
        return path;
    }

    /**
     * Repeats the cache lookup already done by getFileNameFromCache and returns its "in" stream;
     * any cache error yields empty, which callers turn into a null stream.
     */
    private Optional<InputStream> createCacheInputStream(HttpServletRequest request, String path)
            throws IOException {
        String isFromCache = request.getParameter("isFromCache");
        if (Boolean.parseBoolean(isFromCache)) {
            Map<String, Object> fileInfoFromCache = getFileInfoFromCache(path);
            String errorInfo = (String) fileInfoFromCache.get(ERROR);
            if (StringUtils.isBlank(errorInfo)) {
                return Optional.of((InputStream) fileInfoFromCache.get("in"));
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    private void validatePath(HttpServletRequest request, HttpServletResponse response, String path)
            throws IOException {
        // Same write-then-throw pattern as the other validators, using the sentinel error code.
        if (kd.bos.util.StringUtils.isBlank(path)) {
            Map<String, Object> result = ExceptionUtil
                    .setErrorInfo(ResManager.loadKDString("path为空,不存在", "AttachmentAction_0",
                            BOS_WEBACTIONS));
            dealResult(response, result);
            throw new KDBizException(returnErrorCode);
        }
    }


    /**
     * 删除excel预览文件
     * 
     * @param request
     * @param response
     * @throws IOException
     */
    @SdkDeprecated
    @Deprecated
    public void removeExcelPreview(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Reports a missing id or any removal failure as error JSON, with the full stack trace as
        // description in the failure case.
        Map<String, Object> result = new HashMap<String, Object>();
        String id = request.getParameter("id");
        if (StringUtils.isEmpty(id)) {
            result.put(STATUS, "error");
            result.put(DESCRIPTION, "the param(id) can not be null!");
        } else {
            try {
                getFileService().removePreview(id);
                result.put(STATUS, "success");
            } catch (Exception e) {
                result.put(STATUS, "error");
                result.put(DESCRIPTION, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 校验有没有单据的权限
     *
     * @param response
     * @param refEntityList
     * @param fId
     * @param param
     * @return boolean
     * @throws IOException
     */
    private boolean checkEntityPerm(HttpServletResponse response,
            List<Map<String, Object>> refEntityList, String fId, Map<String, Object> param)
            throws IOException {
        // Adds param to the caller's list before checking. Returns true whenever a response has
        // already been written (handled exception or no permission) and false when the caller may
        // continue.
        refEntityList.add(param);
        Boolean hasPermission = Boolean.TRUE;
        try {
            hasPermission = FilePremissionUtil.hasEntityPermission(refEntityList);
        } catch (KDException e) {
            if (AttachExceptionHandler.dealException(e, response)) {
                return true;
            }
        }
        if (!hasPermission) {
            writeErrorMessage(response, FilePremissionUtil.genNoPermissionTips(fId,
                    "2NJ5XVVCMBCL"));
            return true;
        }
        return false;
    }


    /**
     * Takes everything after the first "path=" and URL-decodes it, e.g.
     * "...download.do?path=%2Fa%2Fb.pdf" gives "/a/b.pdf", then normalizes it through dealPath
     * with the "attach" type.
     */
    private String getPathfromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, UTF_8);
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * Keeps the URL from the temp marker on, e.g. "ctx/tempfile/download.do?configKey=k&id=1"
     * becomes "tempfile/download.do?configKey=k&id=1", then normalizes it.
     */
    private String getPathfromTempDownloadUrl(String url) throws IOException {
        String path = TEMPFILE_DOWNLOAD_DO_CONFIG_KEY
                + StringUtils.substringAfter(url, TEMPFILE_DOWNLOAD_DO_CONFIG_KEY);
        return FilePathUtil.dealPath(path, "attach");
    }


    /**
     * 附件下载
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // sucess stays false on every early return and exception, so the finally block logs a
        // failed download in those cases.
        Boolean sucess = Boolean.FALSE;
        String fileName = "";
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            // A fileName request parameter overrides the name derived from the path.
            fileName = request.getParameter(FILE_NAME);
            // 设置路径权限参数
            request.setAttribute("permItem", "2NJ5XVVCMBCL");
            // 校验请求路径合法性
            String path = HandleFactory.getHandle(request).handler(request);
            // The null check matters because the handler result is used here before the blank-path
            // checks below.
            if (StringUtils.isBlank(fileName) && path != null) {
                fileName = path.substring(path.lastIndexOf('/') + 1);
            }
            // Rate limiting is checked before any storage access; third-party preview/edit callers
            // get status 500 with the message.
            if (FileReqLimitUtil.checkLimitReq("download", 0)) {
                writeErrorMessage(request, response,
                        AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
                return;
            }
            // handleFormAtt
            String type = request.getParameter("type");
            String id = request.getParameter("id");
            // A blank path with both type and id switches to form-attachment download by id.
            if (StringUtils.isBlank(path) && StringUtils.isNotBlank(type)
                    && StringUtils.isNotBlank(id)) {
                downloadFormAtt(id, type, request, response);
                return;
            }

            if (StringUtils.isBlank(path)) {
                writeErrorMessage(request, response,
                        ResManager.loadKDString("参数错误：缺少path参数。", "AttachmentAction_17",
                                BOS_WEBACTIONS));
                return;
            }

            // 判断附件存在
            if (!getFileService().exists(path)) {
                if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                ActionUtil.writeResponseResult(response, ResManager.loadKDString("附件不存在！",
                        "AttachmentAction_13", BOS_WEBACTIONS));
                return;
            }
            // The permission extension decides per file using fId, appId and path; its message is
            // returned as the error on denial.
            FilePermissionParam filePermissionParam = new FilePermissionParam(
                    request.getParameter("fId"), request.getParameter("appId"), path,
                    FileTypeEnum.ATTACHMENT, request);
            // 检查该路径下的该文件是否有权限
            PermissionResult permissionResult =
                    getFilePermissionExtension().checkPermission(filePermissionParam);
            if (!permissionResult.getHasPermission()) {
                writeErrorMessage(request, response, permissionResult.getMsg());
                return;
            }
            String userAgent = request.getHeader(USER_AGENT);
            // Octet-stream with UTF-8 is set before any body is written; the range path later
            // overrides the type with video/mp4.
            response.setCharacterEncoding(UTF_8);
            response.setContentType(APPLICATION_OCTET_STREAM);
            // The extension may replace the download name for this path before it is sanitized for
            // the header.
            fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(path,
                    fileName);
            fileName = FileSecurityUtil.getSecurityHeader(fileName);
            // A password routes the download through EncryptDownloadUtil, which handles the rest
            // of the response.
            String encryptPassword = request.getParameter("password");
            if (StringUtils.isNotBlank(encryptPassword)) {
                EncryptDownloadUtil.encryptDownLoad(request, response, path, fileName,
                        encryptPassword, null);
                return;
            }
            // URLEncoder writes spaces as "+", which are turned into "%20": "my file.pdf" becomes
            // "my%20file.pdf". Android gets the quoted form, WPS edit (fileHeader=1) an unquoted
            // name, everyone else filename*=UTF-8''.
            if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
                response.addHeader(
                        CONTENT_DISPOSITION,
                        ATTACHMENT_FILENAME
                                + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20")
                                + '"');
            } else if (checkIsWpsEdit(request)) {
                response.addHeader(
                        CONTENT_DISPOSITION,
                        "attachment;filename="
                                + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            } else {
                response.addHeader(
                        CONTENT_DISPOSITION,
                        ATTACHMENT_FILENAME_UTF8
                                + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            }
            // 浏览器设置断点续连的服务器响应头
            String rangeString = request.getHeader("Range");
            // Range handling is limited to names ending in "mp4"; the entire file is downloaded
            // into memory before the requested slice is sent.
            if (rangeString != null && fileName.endsWith("mp4")) {
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                getFileService().download(path, outstream, userAgent);
                breakpointContinuation(request, response, outstream);
                sucess = Boolean.TRUE;
            } else {
                doDownload(fileName, path, request, response, userAgent);
                sucess = Boolean.TRUE;
            }

        } catch (KDException e) {
            // KDExceptions not handled by dealException end as {"status":"error"}; the finally
            // block still logs the failure.
            log.error(e);
            if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            if (AttachExceptionHandler.dealException(e, response)) {
                return;
            }
            Map<String, String> result = new HashMap<String, String>();
            result.put("status", "error");
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseResult(response, jsonResult);
        } catch (Throwable e) {
            // Other throwables propagate unchanged, after the finally block records a failed
            // download.
            throw e;
        } finally {
            // Runs on every exit path, including early returns, using whatever fileName was
            // resolved so far.
            doFileDownloadLog(sucess, request, fileName);
        }
    }

    private void doDownload(String fileName, String path, HttpServletRequest request, HttpServletResponse response, String userAgent)
            throws IOException {
        // source=preview marks a request from the preview service: the literal "preview" then
        // replaces the user agent passed to the file service, and no download watermark is added.
        boolean isFromYunPan = StringUtils.equals(request.getParameter("source"), "preview");
        userAgent = isFromYunPan ? request.getParameter("source") : userAgent;
        boolean fromOnlyOffice = AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request);
        // Whether to watermark depends on the file name, the request and whether the download
        // comes from the onlyOffice path.
        boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(fileName, request, fromOnlyOffice);
        if (isAddDownloadWaterMark && !isFromYunPan) {
            doWatermark(path, userAgent, request, fileName, response);
        } else {
            // Plain path: Content-Length is added when known, then the file service streams
            // directly to the response.
            tryAddContentLengthHeader(path, response);
            getFileService().download(path, response, userAgent);
        }
    }

    private void doWatermark(String path, String userAgent, HttpServletRequest request, String fileName, HttpServletResponse response)
            throws IOException {
        // Watermarking needs a local copy: the file is downloaded to a uniquely named temp file,
        // reread, watermarked, then copied to the response in 8 KB chunks.
        FileOutputStream fileOutputStream = null;
        OutputStream out = null;
        InputStream tempInputStream = null;
        InputStream waterMarked = null;
        try {
            // The random UUID without dashes keeps concurrent downloads from colliding on the temp
            // file name.
            String tempFilePath = FileUtils.checkFileUrl(
                    IWatermarkHandler.TEMP_DIR + "tempFile" + UUID.randomUUID().toString().replace("-", ""));
            // The temp file path is passed to FileTimeoutUtil.removeFile with 2 * 60 * 1000 =
            // 120,000 ms before it is written.
            FileTimeoutUtil.removeFile(tempFilePath, null, 2 * 60 * 1000L);
            fileOutputStream = new FileOutputStream(tempFilePath);
            getFileService().download(path, fileOutputStream, userAgent);
            tempInputStream = new FileInputStream(tempFilePath);
            waterMarked = WaterMarkKit.addWaterMark(request, fileName,
                    tempInputStream);
            // Content-Length is taken from available() on the watermarked stream, so it is only as
            // exact as that stream's report.
            response.addHeader(CONTENT_LENGTH, String.valueOf(waterMarked.available()));
            out = response.getOutputStream();

            // 分块写入response
            byte[] buffer = new byte[8192];
            int len;
            // Copies until read returns -1, writing only the len bytes actually read each time.
            while ((len = waterMarked.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            // Each stream is closed separately so a failure closing one does not skip the others.
            FileSecurityUtil.safeClose(fileOutputStream);
            FileSecurityUtil.safeClose(tempInputStream);
            FileSecurityUtil.safeClose(waterMarked);
            FileSecurityUtil.safeClose(out);
        }
    }

    /**
     * Adds Content-Length only for a positive size; a lookup failure is logged and the download
     * continues without it.
     */
    private void tryAddContentLengthHeader(String path, HttpServletResponse response) {
        try {
            long fileSize = getFileService().getFileSize(path);
            if (fileSize > 0) {
                response.addHeader(CONTENT_LENGTH, fileSize + "");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Falls back to the last segment of the request's "path" attribute when no file name was
     * resolved, e.g. "/a/b/c.txt" gives "c.txt".
     */
    private void doFileDownloadLog(Boolean sucess, HttpServletRequest request, String fileName) {
        Object path = request.getAttribute("path");
        if (StringUtils.isBlank(fileName)) {
            if (path instanceof String && StringUtils.isNotBlank(path)) {
                fileName = (String) path;
                fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            }
        }
        String entityNum = request.getParameter("fId");
        // Success writes an attachment log; failure writes an app log with the DOWNLOAD_FAIL
        // operation under the fId entity number.
        if (sucess) {
            FileOperationLog.getInstance().createAttachLog(request, fileName);
        } else {
            FileOperationLog.getInstance().createAppLog(entityNum,
                    FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpNameBridge(),
                    FileOperationLog.FileOperationEnum.DOWNLOAD_FAIL.getOpDescFormatBridge(),
                    fileName);
        }

    }

    /**
     * 断点续连实现方法,用于video的断点续连功能
     * 
     * @param servletRequest
     * @param servletResponse
     * @param outstream 已下载的文件内容
     */
    private void breakpointContinuation(HttpServletRequest servletRequest,
            HttpServletResponse servletResponse, ByteArrayOutputStream outstream) throws Exception {
        // The whole file is already in memory, so available() on the byte-array stream equals the
        // total length.
        InputStream in = new ByteArrayInputStream(outstream.toByteArray());
        long fileLength = in.available();// 获取文件总长度
        // Defaults cover the full file; with no range parsed the content length stays 0 and the
        // status stays the default 200.
        long start = 0, end = fileLength - 1;// 开始,结束位置
        long contentLength = 0;// 范围的文件长度
        String requestRange = "";// bytes Range
        String contentRange = "bytes ";
        BufferedInputStream bis = new BufferedInputStream(in);
        servletResponse.setHeader("Accept-Ranges", "bytes");// 告诉客户端允许断点续连多线程连接下载,响应的格式是:Accept-Ranges: bytes

        // 如果是第一次下,还没有断点续连,状态是默认的200,无需显示设置

        String range = servletRequest.getHeader("Range");// 客户端请求的下载的文件块的开始字节
        if (StringUtils.isNotBlank(range)) {
            // 如果有range的值,则响应状态设置为206，表示客户端只是请求了资源的一个范围
            servletResponse.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);// 206断点续连支持
            // 解析每个分割块的范围
            requestRange = range.replaceAll("bytes=", "");
            String[] split = requestRange.split("-");
            // "bytes=100-199" gives start 100 and end min(length-1, 199); "bytes=500-" splits to
            // ["500"] because split drops the trailing empty string, so start is 500 and end stays
            // at the last byte.
            if (split.length == 1) {
                start = Long.parseLong(split[0].trim());
            } else if (split.length > 1) {
                start = Long.parseLong(split[0].trim());
                long requestEnd = Long.parseLong(split[1].trim());
                end = Math.min(end, requestEnd);
            }
            // For a 1000-byte file and "bytes=100-199": 199 - 100 + 1 = 100 bytes.
            contentLength = end - start + 1; // 客户端请求的是end - start + 1 （end位置从0开始）
        }
        // A start beyond the end makes the length negative, e.g. "bytes=1200-" on 1000 bytes gives
        // 999 - 1200 + 1 = -200, which is rejected.
        if (contentLength < 0) {
            throw new KDException(new ErrorCode("parameter is illegal",
                    ResManager.loadKDString("参数不合法！", "AttachmentAction_12",
                            BOS_WEBACTIONS)));
        }
        // Builds "bytes start-end/total", e.g. "bytes 100-199/1000".
        contentRange = new StringBuffer(contentRange).append(start).append("-").append(end)
                .append("/").append(fileLength).toString();

        servletResponse.setHeader(CONTENT_LENGTH, String.valueOf(contentLength));// Content-Length: 请求范围的长度

        /*
         * http/1.1协议中规定响应中一定要包含以下两个首部 Content-Range： byte[unit]
         * [first-byte-pos]-[last-byte-pos] /[entity-length] 第一个字节的位置。（以byte为单位） 最后一个字节的位置。（以byte为单位）
         * 整个表达实体长度。（以byte为单位）
         */
        servletResponse.setHeader("Content-Range", contentRange);// Content-Range:
                                                                 // bytes [文件块的开始字节]-[文件块的结束字节]/[文件的总大小]

        servletResponse.setHeader("Content-Type", "video/mp4");

        // Skipping on the buffered stream moves to the first requested byte before copying.
        bis.skip(start);// 跳过已经下载的部分,进行后续下载

        OutputStream bos = new BufferedOutputStream(servletResponse.getOutputStream());// 读取文件缓冲流
        try {
            // An open-ended range copies everything from start to the end of the data.
            if (range.endsWith("-")) {
                int len;
                byte[] bytes = new byte[1024 * 8];
                while ((len = bis.read(bytes)) != -1) {
                    bos.write(bytes, 0, len);
                }
            } else {
                // Full 8 KB buffers are read while at least one more fits, then the remainder. For
                // 20,000 bytes, assuming full reads: 8,192, 16,384, then the remaining 3,616.
                long sumReadLen = 0;
                byte[] bytes = new byte[1024 * 8];// 缓冲读取文件
                int len;
                while (sumReadLen <= (contentLength - bytes.length)) {
                    len = bis.read(bytes);
                    sumReadLen += len;
                    bos.write(bytes, 0, len);
                }
                if (sumReadLen <= contentLength) {
                    len = bis.read(bytes, 0, (int) (contentLength - sumReadLen));
                    bos.write(bytes, 0, len);
                }
            }
            bos.flush();
        } catch (Exception e) {

        } finally {
            // Closes the in-memory buffer, both input streams and the response stream.
            IOUtils.close(outstream, in, bos, bis);
        }
    }

    /**
     * 表单附件下载
     * 
     * @param id
     * @param request
     * @param response
     * @throws IOException
     */
    private void downloadFormAtt(String id, String type, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // The attachment service returns a map with at least "path" and "fileName" for the given
        // type and id.
        @SuppressWarnings("unchecked")
        Map<String, Object> map =
                (Map<String, Object>) DispatchServiceHelper.invokeBOSService(
                        IAttachmentService.class.getSimpleName(), "getAttachmentInfoById",
                        new Object[] {AttachmentType.getTypeByValue(type), id});
        // Form attachments go through the same existence check and third-party status 500 as
        // normal downloads.
        String path = map.get("path").toString();
        if (!getFileService().exists(path)) {
            if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            ActionUtil.writeResponseResult(response, ResManager.loadKDString("附件不存在！",
                    "AttachmentAction_13", BOS_WEBACTIONS));
            return;
        }
        String fileName = map.get("fileName").toString();
        String userAgent = request.getHeader(USER_AGENT);
        response.setCharacterEncoding(UTF_8);
        response.setContentType(APPLICATION_OCTET_STREAM);
        fileName = FileSecurityUtil.getSecurityHeader(fileName);
        // Same Content-Disposition rules as download, without the WPS edit variant, and no range,
        // password or watermark handling.
        if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
            response.addHeader(
                    CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME
                            + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + '"');
        } else {
            response.addHeader(
                    CONTENT_DISPOSITION,
                    ATTACHMENT_FILENAME_UTF8
                            + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
        }
        getFileService().download(path, response, userAgent);
    }


    /**
     * 附件下载
     */
    public void downloadAll(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // Failures in the redirect check are only logged; the batch download then proceeds
        // locally.
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("downloadAll ctsy dispatch failed", e);
        }
        // The rate limit is checked before any permission check or file access.
        if (FileReqLimitUtil.checkLimitReq("download", 0)) {
            writeErrorMessage(response,
                    AttachmentUtil.getUploadOrDownloadLimitTips("downloadlimit"));
            return;
        }
        // The zip name carries the current date in yyyy-MM-dd form.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String fId = request.getParameter("fId");
        String pageId = request.getParameter("pageId");
        Object billPkId = FilePremissionUtil.genBillPkId(pageId);
        String date = dateFormat.format(new Date());
        String fileName = getDoloadAllZipFileName(fId, date);
        // When hasRight is false, entity permission for fId and the page's bill id is checked
        // through the platform before anything is read.
        boolean hasRight = FilePremissionUtil.tryGetHasRightValue(request);
        // 没有权限前置校验
        if (!hasRight) {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("permItem", "2NJ5XVVCMBCL");
            param.put("entityNum", fId);
            param.put("billPkId", billPkId);
            List<Map<String, Object>> refEntityList = new ArrayList<Map<String, Object>>();
            refEntityList.add(param);
            // 调用平台鉴权接口校验权限
            Boolean hasPermission = Boolean.TRUE;
            try {
                hasPermission = FilePremissionUtil.hasEntityPermission(refEntityList);
            } catch (KDException e) {
                if (AttachExceptionHandler.dealException(e, response)) {
                    return;
                }
            }
            if (!hasPermission) {
                writeErrorMessage(response,
                        FilePremissionUtil.genNoPermissionTips(fId,
                                "2NJ5XVVCMBCL"));
                return;
            }
        }

        // fileInfo is a JSON array of objects with at least "url" and optionally "name".
        List<Map<String, String>> fileInfoList = SerializationUtils.fromJsonString(
                request.getParameter("fileInfo"), ArrayList.class);

        List<BatchDownloadRequest.File> fileList = new ArrayList<>(fileInfoList.size());
        Map<String, String> urlMap = new HashMap<>();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (Map<String, String> fileMap : fileInfoList) {
            String url = fileMap.get("url");
            String path = "";
            try {
                // Temp-file URLs that are no longer in the temp cache are skipped, not reported
                // individually.
                if (isTempFile(url)) {
                    if (!cache.exists(url)) {
                        continue;
                    }
                    path = getPathfromTempDownloadUrl(url);
                } else {
                    path = getPathfromDownloadUrl(url);
                }
            } catch (KDException e) {
                log.error(e);
                // A handled path error ends the whole request; otherwise path may remain "" and
                // the loop continues with it.
                if (AttachExceptionHandler.dealException(e, response)) {
                    return;
                }
            }
            // Files without permission are skipped silently.
            if(verifyFilePermissions(request,path)){
                continue;
            }
            String newSingleFileName = fileMap.get("name");
            // One illegal file name aborts the whole batch with an error naming the forbidden
            // characters.
            String speSymbol = checkSpeSymbol(newSingleFileName, response);
            if (StringUtils.isNotBlank(speSymbol)) {
                writeErrorMessage(response, String.format(ResManager.loadKDString(
                        "文件名不能包含下列任何字符：%s。", "AttachmentAction_15",
                        BOS_WEBACTIONS), speSymbol));
                return;
            }
            // The stored name is the last path segment unless the client supplied a name; the
            // extension may then rename it.
            String subFile = path.substring(path.lastIndexOf('/') + 1);
            if (StringUtils.isNotBlank(newSingleFileName)) {
                subFile = newSingleFileName;
            }
            subFile = FileActionExtensionFactory.getFileActionExtension().getFileName(path,
                    subFile);
            BatchDownloadRequest.File file = new BatchDownloadRequest.File(subFile, path);
            fileList.add(file);
            // Keyed by path, so the same path listed twice yields one zip entry.
            urlMap.put(path, subFile);
        }
        // Empty covers every reason a file was skipped, including expiry and missing permission,
        // yet the message names expired temp files.
        if (urlMap.isEmpty()) {
            writeErrorMessage(response,
                    ResManager.loadKDString("不支持下载已过期的临时文件。", "AttachmentAction_16",
                            BOS_ATTACHMENT));
            return;
        }
        // Entries with equal names get numbered suffixes so they do not overwrite each other in
        // the save directory.
        renameForDuplicateName(urlMap);
        BatchDownloadRequest.File[] files = fileList.toArray(new BatchDownloadRequest.File[fileList.size()]);

        String userAgent = request.getHeader(USER_AGENT);
        fileName = FileActionExtensionFactory.getFileActionExtension().getFileName(fileName);
        BatchDownloadRequest batchDownloadRequest = new BatchDownloadRequest(fileName);
        batchDownloadRequest.setFiles(files);
        response.setCharacterEncoding(UTF_8);
        response.setContentType(APPLICATION_OCTET_STREAM);
        fileName = FileSecurityUtil.getSecurityHeader(fileName);
        File saveDir = null;
        InputStream in = null;
        InputStream zipInputStream = null;
        OutputStream out = null;
        String zipForLocalUrl = null;
        try {
            // Each request uses its own "download_all" save directory, removed with its contents
            // in the finally block.
            saveDir = FileHandlerUtil.createSaveDir("download_all");
            long freeSpace = saveDir.getFreeSpace();
            // The request is refused when free disk space in the save directory is below
            // AttachmentServiceHelper.getDownloadNeedFreeSpace.
            if (freeSpace < AttachmentServiceHelper.getDownloadNeedFreeSpace()) {
                log.error("[附件全部下载：磁盘空间不足：]大小为" + freeSpace);
                writeErrorMessage(response,
                        String.format(ResManager.loadKDString("当前容器磁盘空间不足，请清理磁盘后再试。",
                                "AttachUploadLimitPlugin_14",
                                BOS_ATTACHMENT)));
                return;
            }
            if (StringUtils.isNotBlank(userAgent) && (userAgent.contains(ANDORID) || userAgent.contains(ANDROID))) {
                response.addHeader(
                        CONTENT_DISPOSITION,
                        ATTACHMENT_FILENAME
                                + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20") + '"');
            } else {
                response.addHeader(
                        CONTENT_DISPOSITION,
                        ATTACHMENT_FILENAME_UTF8
                                + URLEncoder.encode(fileName, UTF_8).replaceAll("\\+", "%20"));
            }
            // 将文件存到本地目录
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                // The map key is the path: temp-cache paths are read from the cache, others from
                // file storage.
                String name = entry.getValue();
                String url = entry.getKey();
                if (isTempFile(url)) {
                    in = cache.getInputStream(url);
                } else {
                    in = getFileService().getInputStream(url);
                }
                // Watermarking is decided per entry by its final name.
                boolean isAddDownloadWaterMark = WaterMarkKit.isAddDownloadWaterMark(name, request);
                if (isAddDownloadWaterMark) {
                    in = WaterMarkKit.addWaterMark(request, name, in);
                }
                // Each entry is written to the save directory under its deduplicated name before
                // zipping.
                FileHandlerUtil.flushToLocal(name, "", in, saveDir, false);
            }
            // A non-empty password produces an encrypted zip; otherwise a plain zip is built from
            // the same directory.
            String password = request.getParameter("password");
            if (StringUtils.isNotEmpty(password)) {
                zipForLocalUrl = EncryptDownloadUtil.createZipForEncrypt(fileName, saveDir, password,
                        true);
            } else {
                zipForLocalUrl = FileHandlerUtil.createZipForLocal(fileName, "", saveDir, false);
            }
            zipInputStream = Files.newInputStream(Paths.get(zipForLocalUrl));
            Map<String, Object> params = new HashMap<>();
            // beforeWrite may replace the zip stream and may report a fileSize; its
            // "returnInputStream" is what gets sent.
            Map<String, Object> ret = FileServiceFactory.getAttachmentFileService()
                    .getFileServiceExt().beforeWrite(zipForLocalUrl, zipInputStream, userAgent,
                            params);
            zipInputStream = (InputStream) ret.get("returnInputStream");
            // Content-Length from available() is set only when the tenant switch is on; a reported
            // fileSize then overrides it.
            if (FileServiceTenantConfig.DOWNLOAD_FILE_SIZE_DEF_ENABLE.getBooleanTenant()) {
                response.setHeader("Content-Length", String.valueOf(zipInputStream.available()));
            }
            if (ret.get("fileSize") != null) {
                response.setHeader("Content-Length", (String) ret.get("fileSize"));
            }

            out = response.getOutputStream();

            // 分块写入response
            byte[] buffer = new byte[8192];
            int len;
            while ((len = zipInputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            // IO failures are only logged; whatever was already streamed remains the response.
            log.error("[附件全部下载异常：]" + e);
        } finally {

            // 关闭流和资源，在finally里分别写出保证即使某个流关闭异常也不影响其它流的关闭
            FileSecurityUtil.safeClose(out);
            FileSecurityUtil.safeClose(in);
            FileSecurityUtil.safeClose(zipInputStream);
            // Files inside the save directory are deleted first, then the directory itself, then
            // the zip.
            if (saveDir != null) {
                // 删掉保存目录下所有文件
                for (File dirFile : saveDir.listFiles()) {

                    FileSecurityUtil.safeDeleteFile(dirFile);
                }
            }
            FileSecurityUtil.safeDeleteFile(saveDir);

            // 删除生成的压缩包文件
            if (zipForLocalUrl != null) {
                FileSecurityUtil.safeDeleteFile(new File(zipForLocalUrl));
            }
        }
    }


    /**
     *  判断根据文件名重复后添加序号
     *
     * @param urlMap 需处理得文件map
     */
    private void renameForDuplicateName(Map<String, String> urlMap) {

        // Values that collide get a counter inserted before the last dot. Two entries named
        // "a.txt" become "a.txt" and "a(1).txt", a third "a(2).txt"; "readme" twice gives "readme"
        // and "readme(1)". Which entry keeps the plain name follows HashMap iteration order.
        Map<String, Integer> fileNameIndex = new HashMap<>(urlMap.size());
        Set<String> fileNameList = new HashSet<>(urlMap.size());
        for (Map.Entry<String, String> entry : urlMap.entrySet()) {
            String name = entry.getValue();
            String uniqueName = name;
            boolean flag = false;
            // The loop runs while the candidate was already taken or, after a first attempt, while
            // another entry already holds the candidate as its value.
            while (fileNameList.contains(uniqueName) || flag) {

                StringBuilder sb = new StringBuilder(name);
                Integer index = fileNameIndex.getOrDefault(name, 0) + 1;
                if (name.contains(".")) {
                    uniqueName = sb.insert(name.lastIndexOf("."), "(" + index + ")").toString();
                } else {
                    uniqueName = sb.append("(").append(index).append(")").toString();
                }
                fileNameIndex.put(name, index);
                // Checking all current values keeps a generated "a(1).txt" from clashing with an
                // entry whose own name is "a(1).txt".
                flag = urlMap.containsValue(uniqueName);
            }
            fileNameList.add(uniqueName);
            entry.setValue(uniqueName);
        }

    }

    /**
     * 是否为临时文件
     * 
     * @param url
     * @return
     */
    private boolean isTempFile(String url) {
        // A URL counts as a temp file when it contains the marker anywhere.
        return url.contains(TEMPFILE_DOWNLOAD_DO_CONFIG_KEY);
    }

    /**
     * 校验是否有权限
     * 
     * @param request
     * @return
     */
    private boolean verifyFilePermissions(HttpServletRequest request, String path) {
        // Returns true when access is denied, so callers skip the file.
        FilePermissionParam filePermissionParam = new FilePermissionParam(
                request.getParameter("fId"), request.getParameter("appId"), path,
                FileTypeEnum.ATTACHMENT, request);
        PermissionResult permissionResult = getFilePermissionExtension().checkPermission(filePermissionParam);
        return !permissionResult.getHasPermission();
    }

    /**
     * Blank fId uses the localized default name; otherwise "fId_date.zip", replaced by
     * "caption_date.zip" when form metadata is found.
     */
    private String getDoloadAllZipFileName(String fId, String date) {
        String fileName = String.format(
                ResManager.loadKDString("全部附件_%s.zip", "AttachmentAction_4", BOS_ATTACHMENT),
                date);
        if (StringUtils.isBlank(fId)) {
            return fileName;
        }
        // Any metadata failure is logged and the fId-based name is kept.
        fileName = fId + "_" + date + ".zip";
        LocaleString displayName = null;
        FormConfig formConfig = null;
        try {
            formConfig = FormMetadataCache.getFormConfig(fId);

            if (formConfig != null) {
                displayName = formConfig.getCaption();
                fileName = displayName.toString() + "_" + date + ".zip";
            }
        } catch (Exception e) {
            log.error(e);
        }
        return fileName;
    }


    /**
     * 附件上传 该方法被FileUpload调用
     */
    public void upload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
        } catch (Exception e) {
            log.error("upload ctsy dispatch failed", e);
        }

        // tempstorage=true sends the request to the temp-cache upload; anything else uploads to
        // permanent storage.
        boolean isTempStorage = Boolean.parseBoolean(request.getParameter("tempstorage"));

        // 临时附件走 uploadFile接口
        if (isTempStorage) {
            uploadFile(request, response);
        }
        // 正常附件走upload0方法上传
        else {
            FileItem fileItem = FileItemParser.parseHttpRequest(request);
            // When upload-with-URL is off, a random attachment path derived from the file name
            // replaces the requested path.
            if (!FileUploadUrlUtil.isFileUploadWithUrl()) {
                fileItem.setPath(FileUploadUrlUtil.getAttachmentRandomUrl(fileItem.getFileName()));
            }
            upload0(fileItem, request, response, FileSource.UPLOAD_BUTTON);
        }
    }

    /**
     *
     * 该方法被界面操作【附件上传】FileUpload调用
     *
     * @param request
     * @param response
     */
    public void uploadFile(HttpServletRequest request, HttpServletResponse response) {
        // Dispatches on type: "mobile" pulls files from remote URLs, anything else reads the
        // multipart body.
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            String contentType = request.getContentType();
            String type = request.getParameter("type");
            if ("mobile".equals(type)) {
                uploadFile4Mobile(request, response, contentType);
            } else {
                uploadFile4Pc(request, response, contentType, type);
            }
        } catch (Exception e) {
            // Handled KDExceptions end here; every other failure writes the generic upload-failed
            // JSON.
            try {
                log.error(e);
                if (e instanceof KDException) {
                    boolean isFlagException = AttachExceptionHandler
                            .dealException((KDException) e, response);
                    if (isFlagException) {
                        return;
                    }
                }
                deal4Exception(response);
            } catch (IOException e1) {
                log.error(e1);
            }
        }
    }

    private void uploadFile4Pc(HttpServletRequest request, HttpServletResponse response,
            String contentType, String type) throws Exception {
        // The parsed item is converted to an extended item so source, key and attach status can be
        // set.
        FileItem fileItem = FileItemParser.parseHttpRequest(request);
        FileItemExt fileItemExt = FileServerUtil.fileItem2Ext(fileItem);
        // Splits the attachment key prefix off and sets the file source before permissions are
        // checked.
        dealAttKey(fileItemExt);
        try {
            InputStream inputStream = fileItemExt.getInputStream();
            BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);
            log.info("uploadFile InputStream.available() " + buffInputStream.available());
            String fileName = fileItemExt.getFileName();
            log.info("kd.bos.web.actions.AttachmentAction.uploadFile fileName ---- " + fileName);

            // Each check below writes its own error response and returns false or true for stop,
            // so this method just returns.
            if (!FilePremissionUtil.checkUploadPermission(request, response,
                    fileItemExt.getAppId(), fileItemExt.getFId(), "2NJ5SR4NUEJ=",
                    fileItemExt)) {
                return;
            }

            // nomalCheck returns true when it rejected the file and already wrote the error.
            if (nomalCheck(request, response, contentType, fileName, buffInputStream)) {
                return;
            }

            // available() on the buffered stream stands in for the file size in the size and rate
            // checks.
            if (!checkMaxSize(response, buffInputStream.available())) {
                return;
            }

            if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                writeErrorMessage(response,
                        AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                return;
            }

            // The security watermark is applied before the file is saved, so the stored copy
            // carries it.
            InputStream finalInputStream =
                    FileChecker.addSecurityWaterMark(fileName, buffInputStream);
            // The result map holds the temp URL and the final size after any image compression.
            Map<String, String> resultMap = save2TempUrl(fileItemExt, finalInputStream);

            String tempUrl = resultMap.get(TEMP_URL);
            // 移动端上传的加密地址
            if (MOBILELOCAL.equals(type) || MOBILELOCAL.equals(fileItemExt.getType())
                    || AttachmentPreviewUtil.isOnlyOfficePreView()) {
                // mobilelocal uploads and onlyOffice preview mode get an encrypted temp URL.
                tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
            }

            // The client context path is forced to end with "/" before the relative temp URL is
            // appended.
            String address = RequestContext.get().getClientFullContextPath();
            if (!address.endsWith("/")) {
                address = address + "/";
            }
            String fullUrl = address + tempUrl;

            // Type "1" upload records are logged for the current user with the relative temp URL.
            FileRecord fileRecord = new FileRecord();
            fileRecord.setUrl(tempUrl);
            fileRecord.setType("1");
            fileRecord.setUserId(RequestContext.get().getCurrUserId());
            fileRecord.setCreateTime(new Date());
            FileRecordUtil.doLog(Collections.singletonList(fileRecord));

            // 临时文件默认加入系统
            FilePermissionParam filePermissionParam = new FilePermissionParam(
                    fileItemExt.getFId(), fileItemExt.getAppId(), fullUrl, FileTypeEnum.TEMPFILE,
                    request);
            // The full URL is registered as a TEMPFILE with the permission extension before it is
            // sent back.
            getFilePermissionExtension()
                    .dealPermissionParam(Collections.singletonList(filePermissionParam));

            // SIZE was stored as a string in save2TempUrl and is parsed back for the response.
            writeTempUrl(response, fullUrl, fileItemExt.getFId(), tempUrl,
                    Integer.parseInt(resultMap.get(SIZE)));
        } finally {
            // The parsed item is closed whether the upload succeeded, was rejected or threw.
            fileItem.close();
        }
    }

    /**
     * Generic failure reply that never exposes the exception text.
     */
    private void deal4Exception(HttpServletResponse response) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        result.put("status", "error");
        String msg = ResManager.loadKDString("文件上传失败，请查日志分析。", "AttachmentAction_32",
                BOS_ATTACHMENT);
        result.put("description", msg);
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    private void uploadFile4Mobile(HttpServletRequest request, HttpServletResponse response,
            String contentType) throws IOException {
        // Permission is checked once for the whole batch using the request's appId and fId.
        if (!FilePremissionUtil.checkUploadPermission(request, response,
                request.getParameter("appId"), request.getParameter("fId"),
                "2NJ5SR4NUEJ=")) {
            return;
        }

        List<Map<String, Object>> listMaps = new ArrayList<Map<String, Object>>();
        List<FileRecord> recordList = new ArrayList<>(10);
        // 临时文件默认加入系统
        List<FilePermissionParam> permissionParamList = new ArrayList<>(10);
        String files = request.getParameter("files");
        // files is a JSON array of objects with downloadUrl, fileName and client metadata echoed
        // back in the response.
        List<Object> jsonArray = JSON.parseArray(files);
        log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- files" + files);
        boolean onlyOfficePreview =AttachmentPreviewUtil.isOnlyOfficePreView();
        String attKey = request.getParameter("key");
        for (Object object : jsonArray) {
            JSONObject jsonObject = (JSONObject) object;
            String downloadUrl = (String) jsonObject.get("downloadUrl");
            log.info("kd.bos.web.actions.AttachmentAction.uploadFile mobile ---- downloadUrl "
                    + downloadUrl);
            String tempFileId = "";
            String fileName = (String) jsonObject.get("fileName");
            String urlLower = downloadUrl.toLowerCase(Locale.ENGLISH);
            if (!urlLower.startsWith("https") && urlLower.startsWith("http")) {
                String right = downloadUrl.substring(4);
                downloadUrl = "https" + right;
            }
            // A rejected URL stops the whole batch; files already saved earlier in this loop are
            // then neither logged nor registered for permission.
            boolean checkDownloadUrl = checkDownloadUrl(response, downloadUrl);
            if (!checkDownloadUrl) {
                return;
            }
            // The remote stream and its buffer close at the end of each iteration.
            try (
                InputStream in = AttachmentKit.getInputStreamByUrl(downloadUrl, false);
                BufferedInputStream buffInputStream = new BufferedInputStream(in);
            ){
                log.info("uploadFile InputStream.available() " + buffInputStream.available());
                if (nomalCheck(request, response, contentType, fileName, buffInputStream)) {
                    return;
                }

                // 判断附件大小有没有超过规定最大值
                int fileSize = new URL(downloadUrl).openConnection().getContentLength();
                if (!checkMaxSize(response, fileSize)) {
                    return;
                }

                if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                    writeErrorMessage(response,
                            AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                    return;
                }

                log.info("before cache.saveAsUrl InputStream.available() "
                        + buffInputStream.available());
                InputStream finalInputStream =
                        FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                // The key is set before dealAttKey so the file source is derived from the
                // request's "key" parameter.
                FileItemExt fileItemExt =
                        FileServerUtil.createFileItem(fileName, null, finalInputStream, null);
                fileItemExt.setKey(attKey);
                dealAttKey(fileItemExt);
                Map<String, String> resultMap = save2TempUrl(fileItemExt, finalInputStream);
                /**
                 * 先从URL中拿到tempFileId
                 */
                String tempUrl = resultMap.get(TEMP_URL);
                // The tempFileId is the text after "id=" in the unencrypted temp URL, e.g.
                // "...&id=abc" gives "abc"; it stays "" when absent.
                String[] split = tempUrl.split("id=");
                if (split.length >= 2) {
                    tempFileId = split[1];
                }
                // Mobile temp URLs are always encrypted, unlike the PC path.
                tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                String address = RequestContext.get().getClientFullContextPath();
                if (!address.endsWith("/")) {
                    address = address + "/";
                }
                tempUrl = address + tempUrl;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("downloadUrl", tempUrl);
                map.put("fileExt", jsonObject.get("fileExt"));
                map.put("fileId", jsonObject.get("fileId"));
                map.put("fileName", fileName);
                map.put("fileSize", jsonObject.get("fileSize"));
                map.put("fileTime", jsonObject.get("fileTime"));
                if (onlyOfficePreview){
                    map.put("onlyOfficeDownloadUrl", AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(tempUrl, request.getParameter("fId")));
                }
                Object localId = jsonObject.get("localId");
                if (localId != null) {
                    // 存下localId并设置2小时过期
                    redisCache.put(LOCAL_ID_KEY + tempFileId, (String) localId, 2 * 60 * 60);
                    map.put("localId", localId);
                }
                listMaps.add(map);

                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(tempUrl);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                recordList.add(fileRecord);

                // 临时文件默认加入系统
                FilePermissionParam filePermissionParam = new FilePermissionParam(
                        request.getParameter("fId"), request.getParameter("appId"), tempUrl,
                        FileTypeEnum.TEMPFILE, request);
                permissionParamList.add(filePermissionParam);
            }

        }
        // Records and permission registrations are sent once after the loop for all files in the
        // batch.
        FileRecordUtil.doLog(recordList);
        getFilePermissionExtension().dealPermissionParam(permissionParamList);
        writeTempUrls(response, listMaps);
    }

    /**
     * Key "0_abc" sets source ATTACHMENT_FIELD and key "abc"; "1_abc" sets ATTACHMENT_PANEL and
     * "abc"; "xyz" sets ATTACHMENT_PANEL and stays unchanged. Only the text before the first
     * underscore is removed.
     */
    private void dealAttKey(FileItemExt fileItemExt) {
        String key = fileItemExt.getKey();
        FileSource fileSource = judgeFileSouceByAttKey(key);
        fileItemExt.setSource(fileSource);
        if (StringUtils.isNotEmpty(key) && key.contains("_")) {
            key = key.substring(key.indexOf("_") + 1);
            fileItemExt.setKey(key);
        }
    }

    // 常规校验 后续可拆分
    private boolean nomalCheck(HttpServletRequest request, HttpServletResponse response,
            String contentType, String fileName, BufferedInputStream buffInputStream)
            throws IOException {
        // Returns true when the file was rejected and the error response was already written.
        String speSymbol = null;
        // 判断文件名有没有后缀
        if (!isWebOffice(contentType) && !fileExtCheck(fileName, response)) {
            return true;
        }
        // 判断文件名是否不合法(excel不校验)
        if (!isWebOffice(contentType)) {
            speSymbol = checkSpeSymbol(fileName, response);
        }
        if (StringUtils.isNotBlank(speSymbol)) {
            writeErrorMessage(response,
                    String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。",
                            "AttachmentAction_15", BOS_WEBACTIONS), speSymbol));
            return true;
        }
        // 判断禁止上传附件类型
        if (isForbidUpload(request, response, fileName, buffInputStream)) {
            return true;
        }

        return false;
    }

    /**
     * Only a key with at least one underscore whose first part is exactly "0" means
     * ATTACHMENT_FIELD; blank or other keys mean ATTACHMENT_PANEL.
     */
    private FileSource judgeFileSouceByAttKey(String attKey) {
        String[] attKeyArr;
        if (StringUtils.isNotBlank(attKey)) {
            attKeyArr = attKey.split("_");
            if (attKeyArr.length > 1 && attKeyArr[0].equals("0")) {
                return FileSource.ATTACHMENT_FIELD;
            }
        }
        return FileSource.ATTACHMENT_PANEL;
    }

    // 保存文件到临时目录返回url
    private Map<String, String> save2TempUrl(FileItemExt fileItemExt, InputStream finalInputStream)
            throws IOException {
        // Returns TEMP_URL and SIZE; SIZE is measured after compression.
        Map<String, String> result = new HashMap<String, String>(2);
        long compressPicSize = 0;
        String fileName = fileItemExt.getFileName();
        int fileSize = finalInputStream.available();
        // The type is the last dot-separated part: "photo.JPG" gives "JPG", matched in lower case;
        // a name without a dot uses the whole name.
        String[] splits = fileName.trim().split("\\.");
        String fileType = splits[splits.length - 1];
        if (Arrays.asList("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf".split(","))
                .contains(fileType.toLowerCase())) {
            compressPicSize = AttachmentServiceHelper.getCompressPicSize();
        }
        // Compression only applies to listed image types, when a limit is configured, and when the
        // file is larger than it.
        if (compressPicSize != 0 && fileSize > compressPicSize) {
            finalInputStream = FileUtil.compressPic(fileName, finalInputStream, compressPicSize);
        }
        result.put(SIZE, String.valueOf(finalInputStream.available()));
        // Default lifetime of 7,200 s.
        int timeout = 7200;
        // 设置临时文件过期时长
        if (fileName.matches("timeouttest\\d+\\.[^.]*")) {
            // Names like "timeouttest5.txt" set the lifetime in minutes: "5.txt" gives 5 × 60 =
            // 300 s.
            String tempTime = fileName.replace("timeouttest", "");
            timeout = Integer.parseInt(tempTime.substring(0, tempTime.lastIndexOf('.'))) * 60;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

        // Mock mode is on unless SVC_ATT_ENABLE_MOCK is exactly "false", and the temp cache must
        // also support it.
        String enableMockStr = SystemParamsUtils.getCustomParam("SVC_ATT_ENABLE_MOCK");
        boolean enableMock = true;
        if (StringUtils.equals(enableMockStr, "false")) {
            enableMock = false;
        }
        if (enableMock && cache.supportMock()) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            String pageId = fileItemExt.getPageId();
            Object billPkId = FilePremissionUtil.genBillPkId(pageId);
            String fId = fileItemExt.getFId();
            String appId = fileItemExt.getAppId();
            String attKey = fileItemExt.getKey();
            // In mock mode the file is uploaded to its final attachment path with TEMP status and
            // no digest, and a mock temp URL is returned in place of a cache URL.
            String path = AttachmentPersistenceUtil.getAttachmentPath(appId, fId, attKey, billPkId, fileName);
            fileItemExt.setInputStream(finalInputStream);
            fileItemExt.setPath(path);
            fileItemExt.setComputeDigest(false);
            fileItemExt.setAttachStatus(String.valueOf(AttachStatus.TEMP.getCode()));
            String fileUrl = fileService.upload(fileItemExt);
            String mockUrl = createMockUrl(fileUrl, timeout);
            result.put(TEMP_URL, mockUrl);
            return result;
        }

        // 保存到临时文件缓存
        String tempUrl = cache.saveAsUrl(fileName, finalInputStream, timeout);
        // Normal mode stores the stream in the temp file cache with the computed lifetime.
        result.put(TEMP_URL, tempUrl);
        return result;
    }

    /**
     * Maps a random UUID to the uploaded file's URL for the same lifetime; the returned URL
     * contains the temp marker, so isTempFile accepts it and the "id=" split yields the UUID.
     */
    private String createMockUrl(String path, int timeout) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        redisCache.put(uuid, path, timeout);
        return String.format("tempfile/download.do?configKey=tempfile.mock&id=%s", uuid);
    }

    /**
     * A missing content type is treated like the WebOffice control.
     */
    private boolean isWebOffice(String contentType) {
        return contentType == null || contentType.contains("WebCtrlWebOffice");
    }

    /**
     * 检查是否允许的文件后缀
     * 
     * @param fileName
     * @param response
     * @return
     * @throws IOException
     */
    public static boolean fileExtCheck(String fileName, HttpServletResponse response)
            throws IOException {
        // "readme" fails for lacking a dot; "a.p df" fails because the suffix "p df" has a space;
        // "a.pdf" passes. Each failure writes its own error JSON.
        if (!fileName.contains(".")) {
            writeErrorMessage(response,
                    String.format(ResManager.loadKDString("%s文件无后缀名，不支持上传。",
                            "AttachmentAction_15",
                            BOS_ATTACHMENT),
                            fileName));
            return false;
        } else {// 含有‘.’执行后缀名校验
            String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
            if (ext.contains(" ")) {
                writeErrorMessage(response,
                        String.format(ResManager.loadKDString("%s文件后缀名包含空格，不支持上传。",
                                "AttachmentAction_27",
                                BOS_ATTACHMENT),
                                fileName));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取上传文件大小限制的最大值
     * 
     * @return
     */
    public static long getMaxSize() {
        // 获取最大文件大小限制(单位mb)
        Object sizeMb = DispatchServiceHelper.invokeBOSService("SystemParamService",
                "loadPublicParameterFromCache", new Object[] {"maxuploadsize"});

        // 获取文件服务配置的最大文件大小限制
        long mcSizeMb = getFileService().maxUploadSize() == 0 ? 52428800L
                : getFileService().maxUploadSize();
        // A null or "0" parameter defers to the file service limit, which itself defaults to
        // 52,428,800 bytes when it reports 0. With "10": 10 × 1024 × 1024 = 10,485,760, and the
        // smaller of the two wins.
        if (sizeMb == null || "0".equals(sizeMb.toString())) {
            return mcSizeMb;
        } else {
            long size = Long.parseLong(String.valueOf(sizeMb));
            return Math.min(size * 1024l * 1024l, mcSizeMb);
        }

    }

    /**
     * 上传附件域名校验开关
     *
     * @return true:开启 false:关闭
     */
    public boolean getCheckuploadurl() {
        // 获取上传附件域名校验开关
        Object checkUploadUrlStr = DispatchServiceHelper.invokeBOSService("SystemParamService",
                "loadPublicParameterFromCache", new Object[] {"checkuploadurl"});
        // A missing parameter means off; otherwise Boolean.parseBoolean accepts "true" in any
        // case.
        if (checkUploadUrlStr == null) {
            return false;
        }
        return Boolean.parseBoolean(checkUploadUrlStr.toString());
    }

    /**
     * 查看云之家地址
     *
     * @return
     */
    private String getYZJUrl() {
        // The yzjurl parameter is read for a fixed app id and view type under the root org and
        // account book 0.
        AppParam yzj = new AppParam();
        yzj.setAppId("83bfebc8000037ac");
        yzj.setViewType("15");
        IParameterHelperService service =
                ServiceSvcFactory.getService(IParameterHelperService.class);
        yzj.setOrgId(service.getParamRootOrgId());
        yzj.setActBookId(0L);
        Object yzjurlStr = SystemParamServiceHelper.loadAppParameterFromCache(yzj, "yzjurl");
        if (yzjurlStr == null) {
            // 若云之家地址为空 不需要域名校验
            return "";
        }
        return yzjurlStr.toString();
    }

    /**
     * fileHeader=1 selects the unquoted Content-Disposition used for WPS edits.
     */
    private boolean checkIsWpsEdit(HttpServletRequest request) {
        String fileHeader = request.getParameter("fileHeader");
        return StringUtils.equals("1", fileHeader);
    }

    private boolean checkMaxSize(HttpServletResponse response, long fileSize) throws IOException {
        // A single file larger than the maximum is rejected with the sizes in the message.
        long maxSize = getMaxSize();
        if (fileSize > maxSize) {
            FileReqLimitUtil.writeOverMaxSize(response, fileSize, maxSize);
            return false;
        }
        // The total-size check runs with maxSize × 3, e.g. 10,485,760 gives 31,457,280, under the
        // "uploadFile" key.
        if (!FileReqLimitUtil.checkTotalFileSize(response, "uploadFile", fileSize, maxSize * 3L, // 一个附件最大的限制*3
                "", true)) {
            return false;
        }
        return true;
    }


    /**
     * 解析静默加载传来的参数并写入状态response
     * 
     * @param response
     * @param url
     * @param fid
     * @param finalFileSize
     * @throws IOException
     */
    private void writeTempUrl(HttpServletResponse response, String url, String fid, String tempUrl,
            int finalFileSize) throws IOException {
        // url is the absolute temp URL and downloadFilePath the relative one; onlyOffice mode adds
        // a rewritten URL carrying the form id.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("url", url);
        if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
            String onlyOfficeDownloadUrl = AttachmentPreviewUtil.addFileIdParam(url, fid);
            result.put("onlyOfficeDownloadUrl",
                    AttachmentPreviewUtil.getReplaceUrl(onlyOfficeDownloadUrl, "0", true));
        }
        // 返回临时文件地址，点击预览则去除前面直接使用这个链接
        result.put("downloadFilePath", tempUrl);
        result.put("size", finalFileSize);
        result.put(STATUS, "success");
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 解析静默加载传来的参数并写入状态response
     * 
     * @param response
     * @param listMaps
     * @throws IOException
     */
    private void writeTempUrls(HttpServletResponse response, List<Map<String, Object>> listMaps)
            throws IOException {
        // Wraps all per-file maps under "files" with a success status.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("files", listMaps);
        result.put(STATUS, "success");
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * 附件静默加载
     */
    public void upload2(String fileName, String path, InputStream in,
            HttpServletResponse servletResponse) {
        // Has no request, so upload0 skips permission registration and reads no whitelist header.
        try {
            FileItem fileItem = FileServerUtil.createFileItem(fileName, path, in, FileSource.Unknown);
            upload0(fileItem, null, servletResponse, FileSource.Unknown);
        } catch (Exception e) {
            try {
                log.error(e);
                deal4Exception(servletResponse);
            } catch (IOException e1) {
                log.error(e1);
            }
        }
    }

    private String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;
        // The encrypted-path switch is read from the attachment service on every call.
        boolean encrptyPath = Boolean
                .parseBoolean(String
                        .valueOf(DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(),
                                "isEncrptyPath")));
        // 路径不含目录时重新生成
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }
        // When paths are encrypted a fresh path is always generated; otherwise the old path is
        // kept unless it is null or has no "/".
        if (!encrptyPath) {
            return selfPath;
        }
        return generateAttPath(fileName);
    }

    private String generateAttPath(String fileName) {
        // Normalizes the root to a leading slash and no trailing one: "data/" becomes "/data", and
        // the default "/" becomes "".
        String rootPath = System.getProperty("attachment.rootpath", "/");
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        // The UUID without dashes plus tenant and account from the request context produce a
        // unique file name under the root.
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid,
                fileName);
    }

    private void upload0(FileItem fileItem, HttpServletRequest request,
            HttpServletResponse response, FileSource fileSource) throws IOException {
        // One result map is filled along the way and written once at the end, unless an earlier
        // check already replied.
        Map<String, Object> result = new HashMap<String, Object>();
        // 文件名
        String fileName = fileItem.getFileName();

        if (!FilePremissionUtil.checkUploadPermission(request, response,
                fileItem.getAppId(), fileItem.getFId(), "2NJ5SR4NUEJ=", fileItem)) {
            return;
        }

        // 文件名后缀都不存在的拦截
        if (!fileExtCheck(fileName, response)) {
            // Upload checks run in order: permission, suffix, special characters, rate limit,
            // forbidden type, size; each writes its own error and returns.
            return;
        }
        // 特殊符号判断
        String speSymbol = checkSpeSymbol(fileName, response);
        if (StringUtils.isNotBlank(speSymbol)) {
            writeErrorMessage(response,
                    String.format(ResManager.loadKDString("文件名不能包含下列任何字符：%s。",
                            "AttachmentAction_15", BOS_WEBACTIONS), speSymbol));
            return;
        }
        // The input stream and its buffer close when the block ends, after the final JSON is
        // written.
        try (InputStream inputStream = fileItem.getInputStream();
                BufferedInputStream buffInputStream = new BufferedInputStream(inputStream)){
            log.info("upload0 InputStream.available() " + buffInputStream.available());
            // The rate limit uses the stream's available() as the request size.
            if (FileReqLimitUtil.checkLimitReq("uploadFile", buffInputStream.available())) {
                writeErrorMessage(response,
                        AttachmentUtil.getUploadOrDownloadLimitTips("uploadlimit"));
                return;
            }

            // 判断禁止上传附件类型
            if (isForbidUpload(request, response, fileName, buffInputStream)) {
                return;
            }
            // 判断附件大小有没有超过规定最大值
            if (!checkMaxSize(response, buffInputStream.available())) {
                return;
            }
            try {
                // Generates a new path when needed, then normalizes it with dealPath for the
                // "attach" type.
                String path = getNewFilePath(fileItem.getPath(), fileItem.getFileName());
                try {
                    // A handled path error ends the upload; an unhandled one leaves the generated
                    // path in use.
                    path = FilePathUtil.dealPath(path, "attach");
                } catch (KDException e) {
                    boolean isFlagException = AttachExceptionHandler
                            .dealException(e, response);
                    if (isFlagException) {
                        return;
                    }
                }
                // The security watermark is applied before the item is rebuilt around the
                // watermarked stream.
                InputStream finalInputStream =
                        FileChecker.addSecurityWaterMark(fileName, buffInputStream);
                // 修改文件路径
                fileItem = FileServerUtil.createFileItem(fileItem.getFileName(), path,
                        finalInputStream, fileSource, fileItem.getAppId(), fileItem.getFId(),
                        fileItem.getPageId());
                // A '+' in the path is replaced with '_' and the item rebuilt, e.g. "/a/b+c.txt"
                // becomes "/a/b_c.txt".
                String plusSign = "+";
                if (path.contains(plusSign)) {
                    path = path.replace('+', '_');
                    fileItem = FileServerUtil.createFileItem(fileItem.getFileName(), path,
                            finalInputStream, fileSource, fileItem.getAppId(), fileItem.getFId(),
                            fileItem.getPageId());
                }
                log.info("before FileService.upload InputStream.available() "
                        + finalInputStream.available());
                // 调用文件服务上传方法
                String url = getFileService().upload(fileItem);
                // The URL returned by the file service is both sent to the client and logged as
                // the upload record.
                result.put(URL, url);
                result.put(STATUS, SUCCESS);

                FileRecord fileRecord = new FileRecord();
                fileRecord.setUrl(url);
                fileRecord.setType("1");
                fileRecord.setUserId(RequestContext.get().getCurrUserId());
                fileRecord.setCreateTime(new Date());
                FileRecordUtil.doLog(Collections.singletonList(fileRecord));

                // request不为空时处理附件权限参数
                if (request != null) {
                    // Permission registration needs the request, so calls without one skip it.
                    FilePermissionParam filePermissionParam = new FilePermissionParam(
                            fileItem.getFId(), fileItem.getAppId(), url, FileTypeEnum.ATTACHMENT,
                            request);
                    getFilePermissionExtension()
                            .dealPermissionParam(Collections.singletonList(filePermissionParam));
                }
            } catch (Exception e) {
                // Handled KDExceptions return without writing; any other failure becomes the
                // generic error JSON.
                log.error(e);
                if (e instanceof KDException) {
                    boolean isFlagException = AttachExceptionHandler
                            .dealException((KDException) e, response);
                    if (isFlagException) {
                        return;
                    }
                }
                result.put(STATUS, "error");
                String msg = ResManager.loadKDString("文件上传失败，请查日志分析。",
                        "AttachmentAction_32", BOS_ATTACHMENT);
                result.put(DESCRIPTION, msg);
            } finally {
                // Closes the rebuilt item, which owns the watermarked stream.
                fileItem.close();
            }
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        }
    }

    /**
     * 弃用的删除方法
     *
     */
    @Deprecated
    public void remove(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            if (CtsyActionDispatchServiceHelper.isCtsyRequest(request)) {
                CtsyActionDispatchServiceHelper.redirectHttpAction(request, response);
                return;
            }
            // 设置路径权限参数
            request.setAttribute("permItem", "2NJ5YJOIS+MJ");
            // 校验请求路径合法性
            String path = HandleFactory.getHandle(request).handler(request);
            // The path comes from the handler after permItem is set, and its bill-file mapping is
            // removed after the file is deleted.
            getFileService().delete(path);
            BillFileMappingWriter.removeMappingRecord(path, "attach");
            result.put(STATUS, SUCCESS);
        } catch (Exception e) {
            log.error(e);
            if (e instanceof KDException) {
                boolean isFlagException = AttachExceptionHandler
                        .dealException((KDException) e, response);
                if (isFlagException) {
                    return;
                }
            }
            result.put(STATUS, ERROR);
            // The full stack trace is returned as the description on failure.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String msg = sw.toString();
            result.put(DESCRIPTION, msg);
        }
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Serializes the map as JSON into the response; validators call it before throwing the
     * sentinel.
     */
    private void dealResult(HttpServletResponse response, Map<String, Object> result)
            throws IOException {
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    /**
     * Branch order matters: the first matching status wins, and a status matching no branch writes
     * nothing.
     */
    private void dealPreviewResult(HttpServletResponse response, Map<String, Object> result, String previewType)
            throws IOException {
        String status = (String) result.get(PreviewParams.STATUS.getEnumName());
        Map<String, Object> mapResult = new HashMap<>();
        InputStream in = null;
        boolean yzjPreview = "1".equals(previewType);
        boolean wpsPreview = "21".equals(previewType);
        boolean wpsPrivatePreview = "22".equals(previewType);
        boolean yozoPreview = "4".equals(previewType);
        boolean onlyOfficePreview = "3".equals(previewType);
        // An error from the yzj backend is reduced to status and description.
        if (yzjPreview && PreviewParams.ERROR.getEnumName().equals(status)) {
            mapResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            mapResult.put(PreviewParams.DESCRIPTION.getEnumName(),
                result.get(PreviewParams.DESCRIPTION.getEnumName()));
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (PreviewParams.ERROR.getEnumName().equals(status)
            || PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
            // For ERROR and XLSX_SUCCESS the RESULT entry is already the JSON-ready map.
            mapResult = (Map<String, Object>) result.get(PreviewParams.RESULT.getEnumName());
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (PreviewParams.PDF_SUCCESS.getEnumName().equals(status)
            || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)) {
            in = (InputStream) result.get(PreviewParams.RESULT.getEnumName());
            // PDF and unchanged files are streamed raw from the RESULT stream.
            JsonUtil.writeResponseStream(response, in);
        } else if (PreviewParams.URL.getEnumName().equals(status)) {
            // A URL result is answered as a success with the URL under "url".
            mapResult.put(URL, result.get(PreviewParams.RESULT.getEnumName()));
            mapResult.put(PreviewParams.STATUS.getEnumName(),
                PreviewParams.SUCCESS.getEnumName());
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (wpsPreview || wpsPrivatePreview || yozoPreview || onlyOfficePreview) {
            // Backend-specific results for types "21", "22", "4" and "3" are passed through
            // unchanged.
            mapResult.putAll(result);
            String jsonResult = SerializationUtils.toJsonString(mapResult);
            JsonUtil.writeResponseJson(response, jsonResult);
        } else if (PreviewParams.SPREADJS_SUCCESS.getEnumName().equals(status)) {
            mapResult.put(PreviewParams.STATUS.getEnumName(),
                    PreviewParams.SUCCESS.getEnumName());
            // The workbook JSON string is parsed back into a map and sent under "data".
            mapResult.put("data",
                    JSON.parseObject(String.valueOf(result.get(PreviewParams.RESULT.getEnumName())), HashMap.class));
                String jsonResult = SerializationUtils.toJsonString(mapResult);
                JsonUtil.writeResponseJson(response, jsonResult);
        }
    }

    /**
     * 获取临时文件信息
     *
     * @param path
     */
    private Map<String, Object> getFileInfoFromCache(String path) throws IOException {
        // Parses the query after the last '?', e.g. "tempfile/download.do?configKey=k&id=x" gives
        // configKey=k and id=x.
        String paramPath = path.substring(path.lastIndexOf('?') + 1, path.length());
        String[] params = paramPath.split("&");
        Map<String, String> map = Maps.newHashMapWithExpectedSize(params.length);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        for (String param : params) {
            String[] parameters = param.split("=");
            map.put(parameters[0], parameters[1]);
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The temp cache must implement TempFileCacheDownloadable; otherwise the result carries
        // only an error.
        if (!(cache instanceof TempFileCacheDownloadable)) {
            result.put(ERROR,
                    cache.getClass().getName() + " must implements "
                            + TempFileCacheDownloadable.class.getName());
            return result;
        } else {
            TempFileCacheDownloadable downloader = (TempFileCacheDownloadable) cache;
            String configKey = map.get("configKey");
            String id = map.get("id");
            // Both configKey and id are required to locate the cached file.
            if (StringUtils.isEmpty(configKey) || StringUtils.isEmpty(id)) {
                result.put(ERROR,
                        ResManager.loadKDString("请求路径中configKey或id不存在,访问临时文件缓存失败",
                                "AttachmentAction_9", BOS_WEBACTIONS));
                return result;
            } else {
                // A null content means the cache entry expired or never existed.
                TempFileCacheDownloadable.Content content = downloader.get(configKey, id);
                if (content == null) {
                    result.put(ERROR,
                            ResManager.loadKDString("从临时文件缓存中获取文件失败,缓存文件可能失效,请重新上传",
                                    "AttachmentAction_10", BOS_WEBACTIONS));
                    return result;
                } else {
                    // 获取文件名
                    result.put(FILE_NAME, content.getFilename());
                    // 获取文件流
                    result.put("in", content.getInputStream());
                    return result;
                }
            }
        }
    }

    private boolean isForbidUpload(HttpServletRequest request, HttpServletResponse response,
            String fileName, BufferedInputStream buffInputStream) throws IOException {

        // Types listed in the "awet" header are passed to FileChecker as the whitelist.
        List<String> controlWhiteTypeList = tryGetControlWhiteTypeList(request);
        FileCheckResult fileCheckResult =
                FileChecker.isForbidUpload(buffInputStream, controlWhiteTypeList, fileName, false);
        // On rejection the error is written here, and the negated result tells the caller to stop.
        if (!fileCheckResult.isCheckReuslt()) {
            writeForbidUploadErrorMessage(response, fileCheckResult);
        }
        return !fileCheckResult.isCheckReuslt();
    }

    /**
     * 输出仅能上传范围内的提示信息
     * 
     * @param response
     * @param fileCheckResult
     */
    private void writeForbidUploadErrorMessage(HttpServletResponse response,
            FileCheckResult fileCheckResult) {
        // Uses the checker's message when present; otherwise builds one from the real file name's
        // suffix.
        Map<String, String> result = new HashMap<String, String>();
        result.put(STATUS, "error");
        String msg = fileCheckResult.getErrorMsg();
        if (StringUtils.isBlank(msg)) {
            // The suffix is the text after the last dot, or the whole name when there is none.
            String fileName = fileCheckResult.getRealFileName();
            String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
            msg = String.format(
                ResManager.loadKDString(
                    "系统不允许上传%s文件类型，可前往“公共设置>系统参数>附件图片参数>附件上传限制>禁止上传附件类型或文件服务器”，修改附件上传黑名单。",
                    "AttachmentAction_14", BOS_ATTACHMENT),
                fileExt);
        }
        result.put(DESCRIPTION, msg);
        try {
            String jsonResult = SerializationUtils.toJsonString(result);
            ActionUtil.writeResponseJson(response, jsonResult);
        } catch (IOException e) {
            log.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> tryGetControlWhiteTypeList(HttpServletRequest request) {
        // The header is base64-decoded and split on commas with dots removed, e.g. ".pdf,.docx"
        // gives [pdf, docx]; a missing header or request gives an empty list.
        String awet = request == null ? null : request.getHeader("awet");
        List<String> controlWhiteTypeList = new ArrayList<String>(10);
        try {
            if (StringUtils.isNotBlank(awet)) {
                awet = DecodeHandlerFactory.getDecodeHandler("base64").decode(awet);
                String[] controlWhiteTypeArray = awet.split(",");
                for (String controlWhiteType : controlWhiteTypeArray) {
                    controlWhiteTypeList.add(controlWhiteType.replace(".", ""));
                }
            }
            log.info("tryGetControlWhiteTypeList result is "
                    + SerializationUtils.toJsonString(controlWhiteTypeList));
            return controlWhiteTypeList;
        } catch (Exception e) {
            // A decode failure is logged and the list returned as collected, which is empty since
            // decoding comes first.
            log.error("tryGetControlWhiteTypeList --- failed to decrypt , source awet is " + awet);
            return controlWhiteTypeList;
        }
    }

    /**
     * 文件名中特殊符号检测
     * 
     * @param fileFullName 文件名+后缀名
     * @param response
     * @return
     */
    public static String checkSpeSymbol(String fileFullName, HttpServletResponse response) {
        // Returns the offending characters, blank when the name is acceptable; the check itself is
        // done by AttachmentServiceHelper.
        return AttachmentServiceHelper.checkSpeSymbol(fileFullName);
    }

    public static void writeErrorMessage(HttpServletRequest request, HttpServletResponse response,
                                         String errorMessage)
            throws IOException {
        // Third-party preview or edit callers also get HTTP 500 along with the error JSON.
        if (AttachmentUtil.isFrom3rdPreviewOrEdit(request)) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        writeErrorMessage(response, errorMessage);
    }

    public static void writeErrorMessage(HttpServletResponse response, String errorMessage)
            throws IOException {
        // Same as the three-argument form without an error code.
        writeErrorMessage(response, errorMessage, null);
    }

    public static void writeErrorMessage(HttpServletResponse response, String errorMessage,
            String code)
            throws IOException {
        // The "code" key is only added when a non-blank code is given.
        Map<String, String> result = new HashMap<String, String>();
        result.put(STATUS, "error");
        result.put(DESCRIPTION, errorMessage);
        if (StringUtils.isNotBlank(code)) {
            result.put(CODE, code);
        }
        String jsonResult = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(response, jsonResult);
    }

    public boolean isIEBrowser(HttpServletRequest request) {
        // A missing header means not IE; otherwise any signal substring counts.
        String userAgent = request.getHeader("User-Agent");
        if (userAgent == null) {
            return false;
        }

        for (String signal : IEBrowserSignals) {
            if (userAgent.contains(signal)) {
                return true;
            }
        }
        return false;
    }

    private void setOperationContext(String appId, String formId, String formname, String method,
            String opKey) {
        // Builds a new context from the given values and sets it as current, replacing any earlier
        // one.
        OperationContext oc = new OperationContext();
        oc.setAppId(appId);
        oc.setFormId(formId);
        oc.setFormName(formname);
        oc.setOpKey(opKey);
        oc.setOpMethod(method);
        OperationContext.set(oc);
    }

    /**
     * wps附件信息
     */
    public static void fileInfoForWps(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Delegates to the preview callback service with both request and response.
        PreviewCallBackService.fileInfoForWps(request, response);
    }

    public static void onNotifyForWps(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Only the request is passed on; nothing is written to the response here.
        PreviewCallBackService.onNotifyForWps(request);
    }

    /**
     * 创建FileItem对象
     * 
     * @param fileName 带后缀的文件名
     * @param path 附件url
     * @param in 输入流
     * @param fileSource 文件来源
     * @return
     */
    private FileItem createFileItem(String fileName, String path, InputStream in, FileSource fileSource,
            String appId, String fId) {
        // Builds an extended item with source, appId and fId set; path and stream are taken as
        // given.
        FileItemExt fileItemExt = new FileItemExt(fileName, path, in);
        fileItemExt.setSource(fileSource);
        fileItemExt.setAppId(appId);
        fileItemExt.setFId(fId);
        return fileItemExt;
    }


    /**
     * <p>OnlyOffice编辑后保存回调接口</p>
     *
     */
    public void onlyOfficeEditCallback(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // Delegates editor save callbacks to the preview callback service.
        PreviewCallBackService.onlyOfficeEditCallback(request, response);
    }


    private static String dealUrl4OnlyOffice(String tempUrl, String fid) {
        // Returns "" outside onlyOffice mode, otherwise the temp URL with the form id parameter
        // added.
        String urlForOnlyOffice = "";
        if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
            urlForOnlyOffice = AttachmentPreviewUtil.addFileIdParam(tempUrl, fid);
        }
        return urlForOnlyOffice;
    }
}
