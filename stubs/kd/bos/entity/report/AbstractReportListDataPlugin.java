/* Stand-in for the platform: the base of report query plugins; a report's plugin overrides the exports. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin implements IReportListDataPlugin {

    private ReportQueryParam queryParam;

    private Object selectedObj;

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }

    @Override
    public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
        return null;
    }
}
