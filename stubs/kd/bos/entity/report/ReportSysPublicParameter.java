/* Stand-in for the platform: report system parameters, from system properties. */
package kd.bos.entity.report;

public class ReportSysPublicParameter {

    /** The export row cap in units of 10,000 rows: bos.report.maxExportLimit, default 100. */
    public static int getMaxExportLimit() {
        return Integer.getInteger("bos.report.maxExportLimit", 100);
    }
}
