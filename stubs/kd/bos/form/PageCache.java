/* Stand-in for the platform: a page's cache, kept in the distributed cache region form-pagecache. */
package kd.bos.form;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

public class PageCache {

    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private DistributeSessionlessCache region() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
    }

    private String cacheKey() {
        return CacheKeyUtil.getAcctId() + ".pagecache." + pageId;
    }

    public String get(String key) {
        return region().get(cacheKey(), key);
    }

    public void put(String key, String value) {
        region().put(cacheKey(), Map.of(key, value));
    }
}
