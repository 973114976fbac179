/* Stand-in for the platform: a report's query plugin, as far as export calls it. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public interface IReportListDataPlugin {

    DataSet export(ReportQueryParam queryParam, Object selectedObj);

    List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj);
}
