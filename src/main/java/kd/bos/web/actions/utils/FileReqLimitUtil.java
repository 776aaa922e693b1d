package kd.bos.web.actions.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.AttachmentAction;

/**
 * 附件上传下载的每分钟限流
 *
 */
public class FileReqLimitUtil {

    private static final String BOS_ATTACHMENT = "bos-attachment";
    private static final String LIMIT_KEY = "FileReqLimitUtil:count:";
    private static final String TOTAL_SIZE_KEY = "FileReqLimitUtil:size:";
    private static final long MB = 1024L * 1024L;

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    private static long currentMinute() {
        return System.currentTimeMillis() / 60000L;
    }

    /**
     * 本分钟该类请求次数是否超过限制
     *
     * @return true:超过限制
     */
    public static boolean checkLimitReq(String type, long size) {
        String paramKey = "download".equals(type) ? "downloadlimit" : "uploadlimit";
        Object limitObj = DispatchServiceHelper.invokeBOSService("SystemParamService",
                "loadPublicParameterFromCache", paramKey);
        if (StringUtils.isBlank(limitObj) || "0".equals(limitObj.toString())) {
            return false;
        }
        long count = add(LIMIT_KEY + type + ":" + currentMinute(), 1);
        return count > Long.parseLong(limitObj.toString());
    }

    /**
     * 本分钟当前用户上传总大小不得超过maxTotal
     */
    public static boolean checkTotalFileSize(HttpServletResponse response, String type, long fileSize, long maxTotal,
            String tips, boolean isAdd) throws IOException {
        String key = TOTAL_SIZE_KEY + type + ":" + RequestContext.get().getUserId() + ":" + currentMinute();
        long total = read(key) + fileSize;
        if (total > maxTotal) {
            AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString(
                    "一分钟内上传的文件总大小不能超过%sMB，请稍后再试。", "FileReqLimitUtil_0", BOS_ATTACHMENT),
                    maxTotal / MB));
            return false;
        }
        if (isAdd) {
            redisCache.put(key, String.valueOf(total), 60);
        }
        return true;
    }

    public static void writeOverMaxSize(HttpServletResponse response, long fileSize, long maxSize) throws IOException {
        AttachmentAction.writeErrorMessage(response, String.format(ResManager.loadKDString(
                "文件大小%1$.2fMB超过了上传上限%2$.2fMB。", "FileReqLimitUtil_1", BOS_ATTACHMENT),
                fileSize / (double) MB, maxSize / (double) MB));
    }

    private static long read(String key) {
        Object value = redisCache.get(key);
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    private static long add(String key, long value) {
        long sum = read(key) + value;
        redisCache.put(key, String.valueOf(sum), 60);
        return sum;
    }
}
