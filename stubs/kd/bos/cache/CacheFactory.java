// Stand-in for the host platform's cache factory: one in-memory temp-file cache and one sessionless cache for the process.
package kd.bos.cache;

import kd.bos.cache.tempfile.MemoryTempFileCache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache sessionlessCache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new MemoryTempFileCache(sessionlessCache);

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return sessionlessCache;
    }
}
