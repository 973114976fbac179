/* Stand-in for the platform: a flexible-field column of a report list. */
package kd.bos.entity.report;

public class FlexReportColumn extends ReportColumn {
}
