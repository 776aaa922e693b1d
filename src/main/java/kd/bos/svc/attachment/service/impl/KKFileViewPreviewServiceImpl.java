/*
 * Builds a kkFileView online-preview link for an attachment and returns it as a status/result map.
 * getPreviewResult decodes the stored path and flags temp-file download links.
 * getKKFileViewConvertResult turns any failure into an error entry. getKKFileViewConvertUrl
 * assembles the link from three parts: the configured service base, the encrypted and encoded file
 * address, and optional watermark query parameters. The service base is read from the public
 * bos_fileserverconfig parameters on every call.
 */
package kd.bos.svc.attachment.service.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.svc.attachment.service.KKFileViewPreviewService;
import kd.bos.svc.attachment.service.args.KKFileViewPreviewArgs;
import kd.bos.url.UrlService;

public class KKFileViewPreviewServiceImpl implements KKFileViewPreviewService {
	
	private static final Log log = LogFactory.getLog(KKFileViewPreviewServiceImpl.class);

	@Override
	public Map<String, Object> getPreviewResult(KKFileViewPreviewArgs previewArgs){
		String path = previewArgs.getPath();
		String fileName= previewArgs.getFileName();
		path = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
		// Temp-file download links are already full download addresses, so they skip the
		// attachment download wrapping in getKKFileViewConvertUrl.
		boolean isTemp = path.contains("tempfile/download.do?configKey");

		return getKKFileViewConvertResult(path, fileName, isTemp, previewArgs.getWatermarkInfos());
	}
	
	/**
	 * 获取预览结果
	 * @param path
	 * @return
	 */
	private Map<String, Object> getKKFileViewConvertResult(String path, String fileName, boolean isTemp, Map<String, Object> watermarkInfos) {
		Map<String, Object> previewResult = new HashMap<>();
		String url = "";
		// Any exception ends here, including the not-configured error from getKKFileViewUrl, and
		// is returned as an ERROR status with its message as the result rather than thrown.
		try {
			//调用KKFileView器获取预览文件路径
			url = getKKFileViewConvertUrl(path, fileName, isTemp, watermarkInfos);
		}catch(Exception e) {
			log.error(e);
			previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
			previewResult.put(PreviewParams.RESULT.getEnumName(), ExceptionUtil.setErrorInfo(e.getMessage()));
			return previewResult;
		}
		previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.URL.getEnumName());
		previewResult.put(PreviewParams.RESULT.getEnumName(), url);
		return previewResult;
	}

	/**
	 * 获取应用KKFileView的预览地址
	 * @param path
     * @param watermarkInfos
	 * @return
	 */
	private String getKKFileViewConvertUrl(String path, String fileName, boolean isTemp, Map<String, Object> watermarkInfos) {
		// Called outside the try, so its own not-configured message reaches the caller unchanged
		// instead of being replaced by the generic preview failure.
		String kkViewUrl = getKKFileViewUrl();
		String fileUrl = "";
		String watermarkParams = "";
		try {
			if (!isTemp) {
				//path + 文件流分发地址
				path = path.replaceAll("//", "/");
				path = UrlService.getAttachmentDownloadUrl(path);
			}
			//将文件地址加密
			fileUrl = EncreptSessionUtils.encryptSession(path);
			//处理预览的文件名称
			fileUrl = fileUrl + "&source=preview&fullfilename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name());
			//进行Base64编码
			fileUrl = Base64.getEncoder().encodeToString(fileUrl.getBytes(StandardCharsets.UTF_8));
			// 获取水印参数
			watermarkParams = getWatermarkParams(watermarkInfos);
			//编码
			fileUrl = URLEncoder.encode(fileUrl, StandardCharsets.UTF_8.name());
		} catch (Exception e) {
			log.error("获取预览链接失败。", e);
			throw new KDException(new ErrorCode("PREVIEW_ERROR", ResManager.loadKDString("预览失败。", "KKFileViewPreviewServiceImpl_0",
					"bos-attachment")));
		}
		return kkViewUrl + "?url=" + fileUrl + watermarkParams;
	}

	private String getWatermarkParams(Map<String, Object> watermarkInfos) throws UnsupportedEncodingException {
		// String.valueOf turns a missing flag into "null", which parses as false, so only a flag
		// reading "true" (any case) enables watermarks.
		Object isAddWaterMark = watermarkInfos.get("isAddWaterMark");
		// 不添加水印
		if (!Boolean.parseBoolean(String.valueOf(isAddWaterMark))) {
			return "";
		}
		StringBuilder watermarkUrl = new StringBuilder(); // 拼接水印参数
		// 水印文本内容
		Object text = watermarkInfos.get("text");
		// Without text no watermark parameters are produced at all, even if size, colour or alpha
		// are set.
		if (StringUtils.isBlank(text)) {
			return "";
		}
		watermarkUrl.append("&watermarkTxt=").append(URLEncoder
				.encode(((String) text).replaceAll("\n", ""), StandardCharsets.UTF_8.name()));
		// 水印文本字号
		Object fontSize = watermarkInfos.get("fontSize");
		if (StringUtils.isNotBlank(fontSize)) {
			// 水印文本字号 watermarkFontsize 字体大小
			watermarkUrl.append("&watermarkFontsize=").append(URLEncoder.encode(fontSize.toString(), StandardCharsets.UTF_8.name()));
		}
		// 水印文本颜色
		Object color = watermarkInfos.get("color");
		if (StringUtils.isNotBlank(color)) {
			// 水印文本颜色 watermarkColor 字体颜色
			watermarkUrl.append("&watermarkColor=").append(URLEncoder.encode((String)color, StandardCharsets.UTF_8.name()));
		}
		// 水印透明度
		Object globalAlpha = watermarkInfos.get("globalAlpha");
		if (StringUtils.isNotBlank(globalAlpha)) {
			// Converts a percentage to a fraction: globalAlpha 30 gives 0.3, sent as
			// watermarkAlpha=0.3.
			double alpha = Double.parseDouble(globalAlpha.toString())/100;
			watermarkUrl.append("&watermarkAlpha=").append(URLEncoder.encode(Double.toString(alpha), StandardCharsets.UTF_8.name()));
		}
		return watermarkUrl.toString();
	}

	private String getKKFileViewUrl() {
        IParameterReaderService parameterReaderService = ServiceSvcFactory.getService(IParameterReaderService.class);
        Map<String, Object> fileServerConfig = parameterReaderService.loadPublicParameterFromCache("bos_fileserverconfig");
		Object kkFileViewUrl = fileServerConfig.get("kkfileviewurl");
		if (StringUtils.isBlank(kkFileViewUrl)) {
			throw new KDException(new ErrorCode("PREVIEW_ERROR", ResManager.loadKDString("未配置kkFileView服务访问地址。",
					"KKFileViewPreviewServiceImpl_1",
					"bos-attachment")));
		}
		String url = (String) kkFileViewUrl;
		// Drops one trailing slash, so "base/" and "base" both yield "base/onlinePreview".
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url + "/onlinePreview";
	}
}
