/* Stand-in for the platform: a column of operation links in a report list. */
package kd.bos.report;

import kd.bos.entity.report.ReportColumn;

public class ReportOperationColumn extends ReportColumn {
}
