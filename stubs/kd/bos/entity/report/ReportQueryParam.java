/* Stand-in for the platform: the parameters of a report query (filter etc., not used here). */
package kd.bos.entity.report;

public class ReportQueryParam {
}
