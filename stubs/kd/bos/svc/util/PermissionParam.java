// Stand-in for the host platform's store of download-link parameters: JSON in the sessionless cache.
package kd.bos.svc.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class PermissionParam {
    private static final String PREFIX = "PermissionParam:";

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    public static Map<String, Object> getPermissionParam(String id) {
        Object json = redisCache.get(PREFIX + id);
        return json == null ? new HashMap<>() : new HashMap<>(JSON.parseObject(json.toString()));
    }

    public static void updatePermissionParam(String id, Map<String, Object> param) {
        redisCache.put(PREFIX + id, JSON.toJSONString(param));
    }

    public static void removePermissionParam(String id) {
        redisCache.remove(PREFIX + id);
    }
}
