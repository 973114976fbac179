/* Stand-in for the platform: the report cache, kept in this JVM: what is stored for a report page. */
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private void set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setProgress(String pageId, int progress) {
        set("progress." + pageId, progress);
    }

    public int getProgress(String pageId) {
        return (Integer) values.getOrDefault("progress." + pageId, 0);
    }

    public void setException(String pageId, ReportException exception) {
        set("exception." + pageId, exception);
    }

    public ReportException getException(String pageId) {
        return (ReportException) values.get("exception." + pageId);
    }

    public void setReportTaskParam(String pageId, String key, ReportTaskParam param) {
        set("taskParam." + pageId + "." + key, param);
    }

    public ReportTaskParam getReportTaskParam(String pageId, String key) {
        return (ReportTaskParam) values.get("taskParam." + pageId + "." + key);
    }

    /** The host stores no selection for a page here. */
    public Object getOtherQueryParam(ReportTaskParam param, String pageId) {
        return null;
    }

    /** The host stores no query result limit for a page here. */
    public ReportResultLimit getReportResultLimit(String pageId, String ctrlId) {
        return null;
    }
}
