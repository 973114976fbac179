/* Stand-in for the platform: the parameter of a report query task, cached for its page. */
package kd.bos.entity.report;

public class ReportTaskParam {

    private final String queryPluginClassName;

    private final ReportQueryParam queryParam;

    public ReportTaskParam(String queryPluginClassName, ReportQueryParam queryParam) {
        this.queryPluginClassName = queryPluginClassName;
        this.queryParam = queryParam;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public IReportListDataPlugin initQueryPlugin() {
        try {
            return (IReportListDataPlugin) Class.forName(queryPluginClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
