package kd.bos.web.actions.handler;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePathUtil;

/**
 * 附件下载路径处理
 *
 */
public interface IAttachHandle {

    /**
     * 解析并校验请求中的附件路径
     */
    String handler(HttpServletRequest request) throws KDException, UnsupportedEncodingException;

    default String dealPath(String path) {
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * attachId是否为Base64编码的“pk@实体编码”
     */
    default boolean encodeAttachId(String attachId) {
        if (StringUtils.isBlank(attachId)) {
            return false;
        }
        try {
            String text = new String(Base64.getDecoder().decode(attachId), StandardCharsets.UTF_8);
            return text.matches("[^@]+@[^@]+");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
