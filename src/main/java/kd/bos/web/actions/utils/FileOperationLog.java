package kd.bos.web.actions.utils;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 附件操作日志
 *
 */
public class FileOperationLog {

    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final Log log = LogFactory.getLog(FileOperationLog.class);
    private static final FileOperationLog INSTANCE = new FileOperationLog();

    public enum FileOperationEnum {
        DOWNLOAD("下载", "FileOperationLog_0", "下载附件：%s", "FileOperationLog_1"),
        DOWNLOAD_FAIL("下载失败", "FileOperationLog_2", "下载附件失败：%s", "FileOperationLog_3");

        private final String opName;
        private final String opNameKey;
        private final String opDescFormat;
        private final String opDescFormatKey;

        FileOperationEnum(String opName, String opNameKey, String opDescFormat, String opDescFormatKey) {
            this.opName = opName;
            this.opNameKey = opNameKey;
            this.opDescFormat = opDescFormat;
            this.opDescFormatKey = opDescFormatKey;
        }

        public String getOpNameBridge() {
            return ResManager.loadKDString(opName, opNameKey, BOS_ATTACHMENT);
        }

        public String getOpDescFormatBridge() {
            return ResManager.loadKDString(opDescFormat, opDescFormatKey, BOS_ATTACHMENT);
        }
    }

    public static FileOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAttachLog(HttpServletRequest request, String fileName) {
        createAppLog(request.getParameter("fId"), FileOperationEnum.DOWNLOAD.getOpNameBridge(),
                FileOperationEnum.DOWNLOAD.getOpDescFormatBridge(), fileName);
    }

    public void createAppLog(String entityNum, String opName, String opDescFormat, String fileName) {
        log.info("user=" + RequestContext.get().getUserId() + " form=" + entityNum + " operation=" + opName
                + " " + String.format(opDescFormat, fileName));
    }
}
