/* Stand-in for the platform: the result of a report query task. */
package kd.bos.entity.report;

import java.util.List;

public class ReportTaskResult {

    private List<ReportColumn> reportColumnList;

    public List<ReportColumn> getReportColumnList() {
        return reportColumnList;
    }

    public void setReportColumnList(List<ReportColumn> reportColumnList) {
        this.reportColumnList = reportColumnList;
    }
}
