/* Stand-in for the platform: the row limit of a report query and whether the result passed it. */
package kd.bos.entity.report;

public class ReportResultLimit {

    private final int limitCount;

    private final boolean exceedLimitCount;

    public ReportResultLimit(int limitCount, boolean exceedLimitCount) {
        this.limitCount = limitCount;
        this.exceedLimitCount = exceedLimitCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public boolean isExceedLimitCount() {
        return exceedLimitCount;
    }
}
