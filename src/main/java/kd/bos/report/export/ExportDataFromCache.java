/*
 * Provides the rows already held by the report list model, as one sheet. The file goes to the
 * temp file cache only when all rows fit in one file and the rows are not loaded by batches:
 * several files must lie on the attachment file service to be zipped.
 */
package kd.bos.report.export;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportByBatchTaskResult;
import kd.bos.report.AbstractReportListModel;

public class ExportDataFromCache implements ExportDataProvider {

    private final AbstractReportListModel listModel;

    private final int maxExportSize = ExportDataProvider.getMaxExportSize();

    public ExportDataFromCache(AbstractReportListModel listModel) {
        this.listModel = listModel;
    }

    @Override
    public DynamicObjectCollection getRowData(int start, int size) {
        int end = Math.min(Math.min(start + size, getRowCount()), maxExportSize);
        if (start >= end) {
            return new DynamicObjectCollection();
        }
        return listModel.getRowData(start, end - start);
    }

    @Override
    public int getRowCount() {
        return listModel.getRowCount();
    }

    @Override
    public boolean isLast(int startIndex) {
        return startIndex >= getRowCount() || startIndex >= maxExportSize;
    }

    @Override
    public boolean isExceededExportLimit() {
        return getRowCount() > maxExportSize;
    }

    @Override
    public boolean isWriteFileByRedis() {
        return getRowCount() <= NormalExcelExport.getExportFileBatchSize()
                && !(listModel.getReportTaskResult() instanceof ReportByBatchTaskResult);
    }

    @Override
    public boolean moveToNextSheet() {
        return false;
    }

    @Override
    public String getSheetName() {
        return "sheet1";
    }
}
