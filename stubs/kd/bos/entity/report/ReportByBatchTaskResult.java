/* Stand-in for the platform: the result of a report query task that loads its rows by batches. */
package kd.bos.entity.report;

public class ReportByBatchTaskResult extends ReportTaskResult {

    private final int rowCount;

    private final BatchLoadInfo batchLoadInfo;

    public ReportByBatchTaskResult(int rowCount, BatchLoadInfo batchLoadInfo) {
        this.rowCount = rowCount;
        this.batchLoadInfo = batchLoadInfo;
    }

    public int getRowCount() {
        return rowCount;
    }

    public BatchLoadInfo getBatchLoadInfo() {
        return batchLoadInfo;
    }

    public static class BatchLoadInfo {

        private final boolean allBatchLoaded;

        private final int estimateTotalRowCount;

        public BatchLoadInfo(boolean allBatchLoaded, int estimateTotalRowCount) {
            this.allBatchLoaded = allBatchLoaded;
            this.estimateTotalRowCount = estimateTotalRowCount;
        }

        public boolean isAllBatchLoaded() {
            return allBatchLoaded;
        }

        public int getEstimateTotalRowCount() {
            return estimateTotalRowCount;
        }
    }
}
