/* Stand-in for the platform: how a report's data is loaded, by batches or at once. */
package kd.bos.entity.report;

public class ReportBatchQueryInfo {

    private final boolean largeData;

    private final int maxExcelRowCountPerSheet;

    public ReportBatchQueryInfo(boolean largeData, int maxExcelRowCountPerSheet) {
        this.largeData = largeData;
        this.maxExcelRowCountPerSheet = maxExcelRowCountPerSheet;
    }

    public boolean isLargeData() {
        return largeData;
    }

    public int getMaxExcelRowCountPerSheet() {
        return maxExcelRowCountPerSheet;
    }
}
