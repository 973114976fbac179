/* Stand-in for the platform: the result of a report query task. */
package kd.bos.entity.report;

import java.util.List;

public class ReportTaskResult {

    /** No column list of its own here: the export takes the report list's columns. */
    public List<ReportColumn> getReportColumnList() {
        return null;
    }
}
