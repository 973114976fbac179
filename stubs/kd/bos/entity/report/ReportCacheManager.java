/* Stand-in for the platform: gives the one report cache. */
package kd.bos.entity.report;

public class ReportCacheManager {

    private static final ReportCacheManager instance = new ReportCacheManager();

    private final ReportCache cache = new ReportCache();

    public static ReportCacheManager getInstance() {
        return instance;
    }

    public ReportCache getCache() {
        return cache;
    }
}
